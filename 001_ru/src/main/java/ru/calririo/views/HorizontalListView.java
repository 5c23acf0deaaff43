/*
 * Lays out the child views of an adapter left to right at their measured widths and scrolls them
 * as one row by the drag distance. setAdapter registers an observer, so any data change or
 * invalidation rebuilds all children through fillViews, reusing old children by position as
 * convert views. onMeasure sums the child widths and onLayout places the children, then rechecks
 * the scroll limits through the clamping scrollTo. onInterceptTouchEvent claims a drag once it
 * passes the touch slop, and onTouchEvent turns the drag into scrolling.
 */
package ru.calririo.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out every adapter view in one row and scrolls it by dragging. Meant for short lists such
 * as a message's images; the views are rebuilt whenever the data changes.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    private final int mTouchSlop;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillViews();
        }

        @Override
        public void onInvalidated() {
            fillViews();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the previous adapter so that its changes stop rebuilding this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // A null adapter throws NullPointerException here.
        mAdapter.registerDataSetObserver(mObserver);
        // New data always starts at the left edge.
        scrollTo(0, 0);
        fillViews();
    }

    @Override
    public View getSelectedView() {
        // No selection is kept; this method and setSelection only satisfy AdapterView.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void fillViews() {
        // Old children are collected before removal so getView can recycle the view that stood at
        // the same position.
        List<View> old = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        // The InLayout variants change children without a layout request each time; the single
        // requestLayout at the end covers the whole rebuild.
        removeAllViewsInLayout();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View child = mAdapter.getView(i, i < old.size() ? old.get(i) : null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // A child without layout params wraps its content in both directions.
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            addViewInLayout(child, -1, params, true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int vPadding = getPaddingTop() + getPaddingBottom();
        int width = getPaddingLeft() + getPaddingRight();
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // A positive fixed width is kept exactly. MATCH_PARENT and WRAP_CONTENT are negative
            // constants, so such children are measured unbounded and take their natural width.
            int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, getChildMeasureSpec(heightMeasureSpec, vPadding, params.height));
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        // Width is the padded sum of the children and height is the tallest child plus vertical
        // padding; resolveSize then fits both to the parent's specs.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height + vPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // scrollBy(0, 0) goes through the clamping scrollTo, so the scroll position is rechecked
        // against the new child bounds, for example after the content shrinks.
        scrollBy(0, 0);
    }

    @Override
    public void scrollTo(int x, int y) {
        int contentWidth = getPaddingRight();
        if (getChildCount() > 0) {
            contentWidth += getChildAt(getChildCount() - 1).getRight();
        }
        // Clamps x to 0..content width minus view width: a last child ending at 500, right padding
        // 10 and a 300 px view allow 0..210. Content narrower than the view gives a negative
        // bound, and max keeps 0. y is always 0.
        super.scrollTo(Math.max(0, Math.min(x, contentWidth - getWidth())), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mLastX = mDownX;
            // Each gesture starts as a possible tap on a child.
            mDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Past the slop the gesture becomes a drag: returning true takes later events from the
            // children, and the parent is asked not to take them either.
            if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                mDragging = true;
                // Resetting mLastX to the crossing point keeps the first scroll step from jumping
                // by the slop distance.
                mLastX = ev.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mLastX = mDownX;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                mDragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mDragging) {
                // A finger moving left makes mLastX - x positive, which scrolls toward later
                // items.
                scrollBy((int) (mLastX - ev.getX()), 0);
                mLastX = ev.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDragging = false;
            break;
        }
        // Always true, so this view keeps the rest of the gesture even when nothing scrolls.
        return true;
    }
}
