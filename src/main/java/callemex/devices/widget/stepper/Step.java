package callemex.devices.widget.stepper;

import android.content.Context;

/**
 * One step of a stepper; the first step of a new stepper is created selected.
 */
public class Step {

    /**
     * Set only in the constructor; nothing here changes it.
     */
    private boolean mSelected;

    public Step(Context context, boolean selected) {
        mSelected = selected;
    }
}
