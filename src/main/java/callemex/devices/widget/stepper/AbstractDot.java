/*
 * Declares an abstract View subclass that adds no behavior of its own. Each of its three
 * constructors passes its arguments straight to the matching View constructor.
 */
package callemex.devices.widget.stepper;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

// Base class for dot views in the stepper indicator.
public abstract class AbstractDot extends View {

    public AbstractDot(Context context) {
        super(context);
    }

    public AbstractDot(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractDot(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
