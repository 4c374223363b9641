package callemex.devices.widget.stepper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import callemex.devices.R;

/**
 * Round stepper dot: drawn in the selected colour when its step is the current one, otherwise in
 * the unselected colour.
 */
public class Circle extends AbstractDot {

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 1-based number of the step this dot stands for.
     */
    private int mPosition = 0;

    public Circle(Context context) {
        super(context);
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The colour is chosen on every draw, so a selection change shows once the view redraws.
        mPaint.setColor(getResources().getColor(isSelected() ? R.color.stepper_selected : R.color.stepper_unselected));
        // The radius is a quarter of the shorter side, so a 40x30 view gets a circle 15 across,
        // centred at (20, 15).
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 4f, mPaint);
    }
}
