/*
 * Reserves a gap under every row except the last and paints the divider drawable into that gap.
 * getItemOffsets and onDraw apply the same test, adapter position below itemCount − 1, so the
 * painted strips match the reserved gaps. Each strip is as tall as the drawable's intrinsic height
 * and is narrowed horizontally by the list's padding plus the two insets.
 */
package callemex.devices.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable between the rows of a list, inset from the left and right edges by the
 * given number of pixels. No divider is drawn after the last row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Loaded once in the constructor and reused. Its bounds are reset before every draw.
     */
    private Drawable mDivider;
    private int mPaddingLeft;
    private int mPaddingRight;

    public DividerItemDecoration(Context context, int resId, int paddingLeft, int paddingRight) {
        mDivider = ContextCompat.getDrawable(context, resId);
        mPaddingLeft = paddingLeft;
        mPaddingRight = paddingRight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With 4 items, positions 0 to 2 get a gap and position 3 gets none. With 0 items the
        // bound is -1 and no row gets a gap.
        if (parent.getChildAdapterPosition(view) < state.getItemCount() - 1) {
            outRect.bottom = mDivider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // For a width of 1080, no list padding and insets of 16 and 16, the strip runs from 16 to
        // 1064.
        int left = parent.getPaddingLeft() + mPaddingLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - mPaddingRight;

        // Only the rows currently laid out are visited, so rows off screen cost nothing.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) < state.getItemCount() - 1) {
                // The strip starts at the row's bottom edge, which puts it inside the space
                // getItemOffsets reserved below that row.
                int top = child.getBottom();
                mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
                mDivider.draw(c);
            }
        }
    }
}
