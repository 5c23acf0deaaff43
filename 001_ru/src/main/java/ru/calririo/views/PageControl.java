/*
 * Draws one dot per page in a centred row, with the active drawable for the current page and the
 * inactive one for the rest, and turns a released touch into a forward or backward callback
 * depending on which half of the view it lands in. The setters store state and request layout or
 * redraw. onMeasure and onDraw size every dot by the wider of the two drawables, so both drawables
 * need to be set before the view is measured.
 */
package ru.calririo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of page dots. A tap on the right half goes forwards, on the left half backwards.
 */
public class PageControl extends View {

    public interface OnPageControlClickListener {
        void goForwards();

        void goBackwards();
    }

    private int mPageCount;
    private int mCurrentPage;
    private Drawable mActiveDrawable;
    private Drawable mInactiveDrawable;
    private OnPageControlClickListener mListener;
    /**
     * Spacing between dots is 6 dp in pixels, so 12 px at density 2.
     */
    private final int mGap;

    public PageControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGap = (int) (6 * getResources().getDisplayMetrics().density);
    }

    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        requestLayout();
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        // A page change keeps the measured size, so only a redraw is requested. Changing the count
        // or a drawable also needs a new layout.
        invalidate();
    }

    public void setActiveDrawable(Drawable drawable) {
        mActiveDrawable = drawable;
        requestLayout();
        invalidate();
    }

    public void setInactiveDrawable(Drawable drawable) {
        mInactiveDrawable = drawable;
        requestLayout();
        invalidate();
    }

    public void setOnPageControlClickListener(OnPageControlClickListener listener) {
        mListener = listener;
    }

    private int dotSize() {
        return Math.max(mActiveDrawable.getIntrinsicWidth(), mInactiveDrawable.getIntrinsicWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = dotSize();
        // With 5 pages, 8 px dots and a 12 px gap, this gives 5*8 + 4*12 = 88 px plus padding. The
        // max(0, …) stops zero pages from subtracting a gap.
        int width = mPageCount * dot + Math.max(0, mPageCount - 1) * mGap + getPaddingLeft() + getPaddingRight();
        int height = dot + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int dot = dotSize();
        // Centres the row in the actual width, which can differ from the measured width when the
        // parent imposes a size.
        int left = (getWidth() - mPageCount * dot - Math.max(0, mPageCount - 1) * mGap) / 2;
        int top = (getHeight() - dot) / 2;
        for (int i = 0; i < mPageCount; i++) {
            // A current page outside 0 to count-1 leaves every dot inactive.
            Drawable d = i == mCurrentPage ? mActiveDrawable : mInactiveDrawable;
            d.setBounds(left, top, left + dot, top + dot);
            d.draw(canvas);
            left += dot + mGap;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release decides the direction, so a press followed by a move still counts where
        // the finger leaves.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getX() > getWidth() / 2) {
                mListener.goForwards();
            } else {
                mListener.goBackwards();
            }
        }
        // Returning true for every event keeps this view receiving the gesture, so the matching
        // ACTION_UP arrives.
        return true;
    }
}
