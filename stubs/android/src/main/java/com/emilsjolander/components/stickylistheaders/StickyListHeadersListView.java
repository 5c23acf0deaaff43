// Stand-in for StickyListHeaders 1.x with an index scroller (list with section headers): not the original library, written from this app's calls.
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Each row is shown under its header view when its header id differs from the previous row's.
 * Rows keep the adapter's positions, so item clicks report adapter positions.
 */
public class StickyListHeadersListView extends ListView {
    private final IndexScroller mIndexScroller;

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndexScroller = new IndexScroller(this);
    }

    public IndexScroller getIndexScroller() {
        return mIndexScroller;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mIndexScroller.setAdapter(adapter);
        super.setAdapter(new HeaderAdapter((StickyListHeadersAdapter) adapter));
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the list and the index scroller are painted. Unlike StickyListHeaders, no copy of
        // the top section's header is drawn pinned above the rows, so each header scrolls away
        // with its first row.
        super.draw(canvas);
        mIndexScroller.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mIndexScroller.contains(ev.getX(), ev.getY()) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mIndexScroller.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    private static class HeaderAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter mDelegate;

        HeaderAdapter(StickyListHeadersAdapter delegate) {
            mDelegate = delegate;
        }

        public int getCount() {
            return mDelegate.getCount();
        }

        public Object getItem(int position) {
            return mDelegate.getItem(position);
        }

        public long getItemId(int position) {
            return mDelegate.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return mDelegate.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mDelegate.getViewTypeCount();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDelegate.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDelegate.unregisterDataSetObserver(observer);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RowView row = convertView != null ? (RowView) convertView : new RowView(parent.getContext());
            boolean hasHeader = position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1);
            View header = hasHeader ? mDelegate.getHeaderView(position, row.mHeader, row) : null;
            row.set(header, mDelegate.getView(position, row.mItem, row));
            return row;
        }
    }

    private static class RowView extends LinearLayout {
        private View mHeader;
        private View mItem;

        RowView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void set(View header, View item) {
            removeAllViews();
            if (header != null) {
                mHeader = header;
                addView(header);
            }
            mItem = item;
            addView(item);
        }
    }
}
