/*
 * Gives each child the full width, lines the children up side by side, and shows one at a time by
 * scrolling to index times width. A touch that moves mostly sideways past the slop becomes a drag
 * that follows the finger. On release, the position and fling velocity pick the target page, and
 * setCurrentScreen animates there with a Scroller. computeScroll drives that animation frame by
 * frame and calls the listener when an animated switch ends.
 */
package ru.calririo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages of its own width side by side; a horizontal drag or fling moves one page, and the
 * listener hears the page reached when an animated switch ends.
 */
public class HorizontalPager extends ViewGroup {

    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private OnScreenSwitchListener mListener;
    private int mCurrentScreen;
    private boolean mSwitchPending;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mLastX;

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        // A fling must reach four times the system minimum, so only a clear swipe overrides the
        // nearest-page rule.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        mListener = listener;
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    public void setCurrentScreen(int screen, boolean animate) {
        // Clamps to a valid child index. With no children the upper bound is -1, and max turns it
        // into 0.
        mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        int x = mCurrentScreen * getWidth();
        // Stops any running animation so the new target replaces it.
        mScroller.forceFinished(true);
        if (animate) {
            mSwitchPending = true;
            mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
            invalidate();
        } else {
            // An instant jump sets no pending switch of its own.
            scrollTo(x, 0);
        }
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset stays true while the animation runs; each frame scrolls one step and
        // asks for another draw.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        } else if (mSwitchPending) {
            mSwitchPending = false;
            // setOnScreenSwitchListener has to be called before any animated switch, because the
            // listener is called here without a null check.
            mListener.onScreenSwitched(mCurrentScreen);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child is forced to exactly the pager's width; its height follows its own
            // layout params within the parent's spec.
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Child i spans i*width to (i+1)*width: with 400 px pages, page 2 covers 800..1200.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Re-anchors to the current page after a size change, but never during an animation, which
        // this call would cut short.
        if (mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mLastX = mDownX;
            // A touch landing while the pager still animates is taken at once, so the user can
            // catch a moving page.
            mDragging = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(ev.getX() - mDownX);
            // Claims the gesture only when it moves past the slop and more sideways than up or
            // down, which leaves vertical scrolling to others.
            if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                mDragging = true;
                mLastX = ev.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mScroller.forceFinished(true);
            mDownX = ev.getX();
            mDownY = ev.getY();
            mLastX = mDownX;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                mDragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mDragging) {
                int maxX = (getChildCount() - 1) * getWidth();
                // A finger moving left by 30 px raises scrollX by 30; the result is then clamped
                // between the first and the last page.
                int x = (int) (getScrollX() + mLastX - ev.getX());
                scrollTo(Math.max(0, Math.min(x, maxX)), 0);
            }
            mLastX = ev.getX();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Velocity in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocity = mVelocityTracker.getXVelocity();
            // Rounds to the nearest page: with a width of 400, scrollX 650 gives (650 + 200) / 400
            // = 2.
            int screen = (getScrollX() + getWidth() / 2) / getWidth();
            // A fling moves one page only when the drag alone has not already changed the page.
            // Positive velocity, a swipe to the right, goes back, and negative velocity goes
            // forward. setCurrentScreen clamps the result.
            if (velocity > mMinFlingVelocity && screen == mCurrentScreen) {
                screen--;
            } else if (velocity < -mMinFlingVelocity && screen == mCurrentScreen) {
                screen++;
            }
            mDragging = false;
            // The tracker is recycled after each gesture and obtained again on the next event.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            setCurrentScreen(screen, true);
            break;
        }
        return true;
    }
}
