// Stand-in for Android-PullToRefresh (Chris Banes, pull-to-refresh list): not the original library, written from this app's calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout of a loading row and the refreshable view. Pulling down from the top (modes
 * PULL_FROM_START and BOTH) and releasing past a threshold refreshes and calls the
 * OnRefreshListener; setRefreshing only shows the refreshing row.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private static final int RELEASE_DISTANCE_DP = 80;

    private final T mRefreshableView;
    private final LoadingLayout mLoadingLayout;
    private final int mTouchSlop;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private float mInitialY;

    /**
     * The library's Mode also has DISABLED and PULL_FROM_END, which this stub leaves out.
     */
    public enum Mode {
        PULL_FROM_START, BOTH, MANUAL_REFRESH_ONLY
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLoadingLayout = new LoadingLayout(context);
        mLoadingLayout.setVisibility(GONE);
        addView(mLoadingLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return mLoadingLayout;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /** Shows the refreshing row (at the bottom in MANUAL_REFRESH_ONLY); calls no listener. */
    public final void setRefreshing(boolean doScroll) {
        // doScroll is ignored and the row simply appears. The library uses this argument to scroll
        // the loading view smoothly into sight.
        if (mRefreshing)
            return;
        mRefreshing = true;
        removeView(mLoadingLayout);
        addView(mLoadingLayout, mMode == Mode.MANUAL_REFRESH_ONLY ? 1 : 0);
        mLoadingLayout.show(mLoadingLayout.mRefreshingLabel);
    }

    public final void onRefreshComplete() {
        // The row is hidden at once, whereas the library scrolls it back out of view.
        mRefreshing = false;
        mLoadingLayout.setVisibility(GONE);
    }

    private boolean isPullEnabled() {
        // BOTH enables only the pull down from the top here. In the library it also allows a pull
        // up from the end of the list.
        return (mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH) && !mRefreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isPullEnabled())
            return false;
        trackPull(ev);
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isPullEnabled())
            return false;
        trackPull(ev);
        boolean released = ev.getY() - mInitialY
                >= RELEASE_DISTANCE_DP * getResources().getDisplayMetrics().density;
        if (mBeingDragged && ev.getAction() == MotionEvent.ACTION_MOVE) {
            mLoadingLayout.show(released ? mLoadingLayout.mReleaseLabel : mLoadingLayout.mPullLabel);
        } else if (mBeingDragged && (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
            mBeingDragged = false;
            if (released && ev.getAction() == MotionEvent.ACTION_UP) {
                mRefreshing = true;
                mLoadingLayout.show(mLoadingLayout.mRefreshingLabel);
                if (mOnRefreshListener != null)
                    mOnRefreshListener.onRefresh(this);
            } else {
                mLoadingLayout.setVisibility(GONE);
            }
        }
        return true;
    }

    private void trackPull(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mInitialY = ev.getY();
            mBeingDragged = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mBeingDragged
                && ev.getY() - mInitialY > mTouchSlop && isReadyForPullStart()) {
            mBeingDragged = true;
            removeView(mLoadingLayout);
            addView(mLoadingLayout, 0);
        }
    }

    private static class LoadingLayout extends LinearLayout implements ILoadingLayout {
        private final ImageView mImage;
        private final TextView mLabel;
        private CharSequence mPullLabel = "Pull to refresh…";
        private CharSequence mReleaseLabel = "Release to refresh…";
        private CharSequence mRefreshingLabel = "Loading…";

        LoadingLayout(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            int padding = (int) (10 * getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            mImage = new ImageView(context);
            addView(mImage);
            mLabel = new TextView(context);
            mLabel.setPadding(padding, 0, 0, 0);
            addView(mLabel);
        }

        void show(CharSequence label) {
            mLabel.setText(label);
            setVisibility(VISIBLE);
        }

        public void setLoadingDrawable(Drawable drawable) {
            mImage.setImageDrawable(drawable);
        }

        public void setTextTypeface(Typeface typeface) {
            mLabel.setTypeface(typeface);
        }

        public void setTextColor(int color) {
            mLabel.setTextColor(color);
        }

        public void setPullLabel(CharSequence label) {
            mPullLabel = label;
        }

        public void setReleaseLabel(CharSequence label) {
            mReleaseLabel = label;
        }

        public void setRefreshingLabel(CharSequence label) {
            mRefreshingLabel = label;
        }
    }
}
