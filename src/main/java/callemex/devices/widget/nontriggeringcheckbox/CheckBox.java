package callemex.devices.widget.nontriggeringcheckbox;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A CheckBox whose state can be changed without calling its OnCheckedChangeListener, so code can
 * show a stored state without it being written back.
 */
public class CheckBox extends android.widget.CheckBox {

    private OnCheckedChangeListener mListener;

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Kept because the base class has no getter, and setChecked with notify false must restore
        // it.
        mListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * With notify false the state changes and the listener is not called.
     */
    public void setChecked(boolean checked, boolean notify) {
        if (notify) {
            setChecked(checked);
        } else {
            // super, not this: the override would overwrite mListener with null and nothing would
            // be restored below.
            super.setOnCheckedChangeListener(null);
            setChecked(checked);
            super.setOnCheckedChangeListener(mListener);
        }
    }
}
