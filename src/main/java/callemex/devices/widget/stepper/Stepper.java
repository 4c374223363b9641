/*
 * Compound stepper view that inflates a layout with a dot row and previous and next button
 * wrappers, and tracks a 1-based current step. setSteps and addStep rebuild one Circle per step
 * through drawColorDot and reset the selection to the first step. setCurrentPosition then moves
 * the selection by toggling only the old and new circles, so steps must be set before it is
 * called.
 */
package callemex.devices.widget.stepper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import callemex.devices.R;

public class Stepper extends RelativeLayout implements View.OnClickListener {

    private Context mContext;
    private List<Step> mStepList;
    /**
     * 1-based index of the selected step, and 0 only when there are no steps; the matching circle
     * sits at index mCurrentPosition - 1.
     */
    private int mCurrentPosition = 0;
    private int mSelectedColor = 0xff006699;
    private int mUnselectedColor = 0xffb8b8b8;
    private int mArrowColor = 0xff0b648c;
    private boolean mShowDottedContainer = true;

    private OnStepperListener mListener;

    private LinearLayout mDottedContainer;

    /**
     * Parallel to mStepList: the circle at index i stands for step position i + 1.
     */
    private List<Circle> mCircleList;

    private LinearLayout llPreviousButton;
    private Button previousButton;
    private LinearLayout llNextButton;
    private Button nextButton;

    public Stepper(Context context) {
        this(context, null);
    }

    public Stepper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Stepper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mStepList = new ArrayList<>();
        mCircleList = new ArrayList<>();
        // attachToRoot is true, so the layout's children are added to this view and the lookups
        // below find them.
        View mView = LayoutInflater.from(context).inflate(R.layout.stepper, this, true);

        mDottedContainer = (LinearLayout) mView.findViewById(R.id.dottedContainer);
        llPreviousButton = (LinearLayout) mView.findViewById(R.id.llPreviousButton);
        // Each wrapper and its button both register this view, so a tap on either one reaches
        // onClick.
        llPreviousButton.setOnClickListener(this);
        previousButton = (Button) mView.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(this);
        llNextButton = (LinearLayout) mView.findViewById(R.id.llNextButton);
        llNextButton.setOnClickListener(this);
        nextButton = (Button) mView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    }

    public int totalCount() {
        // Reports 0 rather than throwing when the stored list is null.
        return mStepList == null ? 0 : mStepList.size();
    }

    public void setOnStepperListener(OnStepperListener listener) {
        this.mListener = listener;
    }

    /**
     * Stores the given list itself rather than a copy, then redraws every dot. With any steps the
     * first one is selected. The next button is shown only when there are at least two, and the
     * previous button is hidden.
     */
    public void setSteps(List<Step> steps) {
        mStepList = steps;
        // Both buttons are hidden first so that a shorter list does not leave a button from an
        // earlier list visible; for example, three steps give position 1 and a visible next
        // button.
        llPreviousButton.setVisibility(INVISIBLE);
        llNextButton.setVisibility(INVISIBLE);
        if (totalCount() > 1) {
            llNextButton.setVisibility(VISIBLE);
            mCurrentPosition = 1;
        } else if (totalCount() == 1) {
            mCurrentPosition = 1;
        } else {
            mCurrentPosition = 0;
        }
        // Must run after mCurrentPosition is set, since it selects the circle at that position.
        drawColorDot();
    }

    /**
     * Redraws the dots as setSteps does, so the added step has its circle.
     */
    public void addStep(Step step) {
        // Because setSteps kept the caller's list itself, this also adds to that list, and the
        // selection returns to step 1.
        mStepList.add(step);
        setSteps(mStepList);
    }

    public Step getStep(int position) {
        // Takes a 0-based list index, unlike the 1-based current position; an out-of-range value
        // throws IndexOutOfBoundsException.
        return mStepList.get(position);
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    public int getUnselectedColor() {
        return mUnselectedColor;
    }


    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        // Expects a 1-based position no higher than the circle count. An equal value changes
        // nothing, and neither branch touches the next button. For example, going from 2 to 3
        // deselects circle index 1 and selects index 2.
        if (currentPosition > mCurrentPosition) {
            mCircleList.get(mCurrentPosition - 1).setSelected(false);
            // A forward move from step 1 or later lands on step 2 or later, so the previous button
            // is shown.
            llPreviousButton.setVisibility(VISIBLE);
            mCurrentPosition = currentPosition;
            mCircleList.get(mCurrentPosition - 1).setSelected(true);

        } else if (currentPosition < mCurrentPosition) {
            mCircleList.get(mCurrentPosition - 1).setSelected(false);
            // Entering step 1 hides the previous button; entering any other step shows it.
            if (currentPosition == 1) {
                llPreviousButton.setVisibility(INVISIBLE);
            } else {
                llPreviousButton.setVisibility(VISIBLE);
            }
            mCurrentPosition = currentPosition;
            mCircleList.get(mCurrentPosition - 1).setSelected(true);
        }
    }

    public boolean isShowDottedContainer() {
        return mShowDottedContainer;
    }

    public void setShowDottedContainer(boolean showDottedContainer) {
        this.mShowDottedContainer = showDottedContainer;
    }


    private void drawColorDot() {
        // Clearing both the container and the list keeps them the same length as the step list.
        mDottedContainer.removeAllViews();
        mCircleList.clear();
        for (int i = 0; i < mStepList.size(); i++) {
            Circle circle = new Circle(mContext);
            circle.setPosition(i + 1);
            if (i == mCurrentPosition - 1) {
                circle.setSelected(true);
            } else {
                circle.setSelected(false);
            }

            // Each circle gets a fixed 50 by 50 pixel box, centered in the row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(50, 50);
            layoutParams.gravity = Gravity.CENTER;
            mDottedContainer.addView(circle, layoutParams);
            mCircleList.add(circle);
        }
    }

    public interface OnStepperListener {
        void onStepSelected(int position);

        void onCompleted();
    }

}
