// Stand-in for StickyListHeaders 1.x with an index scroller (list with section headers): not the original library, written from this app's calls.
package com.emilsjolander.components.stickylistheaders;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * An index bar along the right edge of the list, drawn from the adapter's SectionIndexer
 * sections; touching or dragging along it selects getPositionForSection of the touched section.
 */
public class IndexScroller {
    private final ListView mListView;
    private final Paint mIndexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mBarWidth;
    private final float mMargin;
    private SectionIndexer mIndexer;
    private boolean mIndexing;

    IndexScroller(ListView listView) {
        mListView = listView;
        float density = listView.getResources().getDisplayMetrics().density;
        mBarWidth = 20 * density;
        mMargin = 4 * density;
        mIndexPaint.setColor(Color.WHITE);
        mIndexPaint.setTextAlign(Paint.Align.CENTER);
        mIndexPaint.setTextSize(12 * listView.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setIndexPaintColor(int color) {
        mIndexPaint.setColor(color);
        mListView.invalidate();
    }

    public void setIndexPaintTypeface(Typeface typeface) {
        mIndexPaint.setTypeface(typeface);
        mListView.invalidate();
    }

    void setAdapter(ListAdapter adapter) {
        mIndexer = adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] getSections() {
        return mIndexer == null || mListView.getAdapter() == null || mListView.getAdapter().isEmpty()
                ? new Object[0] : mIndexer.getSections();
    }

    void draw(Canvas canvas) {
        Object[] sections = getSections();
        if (sections.length == 0)
            return;
        float sectionHeight = (mListView.getHeight() - 2 * mMargin) / sections.length;
        float x = mListView.getWidth() - mMargin - mBarWidth / 2;
        float textOffset = (sectionHeight - mIndexPaint.ascent() - mIndexPaint.descent()) / 2;
        for (int i = 0; i < sections.length; i++)
            canvas.drawText(String.valueOf(sections[i]), x, mMargin + i * sectionHeight + textOffset, mIndexPaint);
    }

    boolean contains(float x, float y) {
        return getSections().length > 0 && x >= mListView.getWidth() - mMargin - mBarWidth
                && y >= mMargin && y < mListView.getHeight() - mMargin;
    }

    boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!contains(ev.getX(), ev.getY()))
                    return false;
                mIndexing = true;
                selectSectionAt(ev.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIndexing)
                    selectSectionAt(ev.getY());
                return mIndexing;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasIndexing = mIndexing;
                mIndexing = false;
                return wasIndexing;
            default:
                return mIndexing;
        }
    }

    private void selectSectionAt(float y) {
        Object[] sections = getSections();
        if (sections.length == 0)
            return;
        int section = (int) ((y - mMargin) * sections.length / (mListView.getHeight() - 2 * mMargin));
        section = Math.max(0, Math.min(sections.length - 1, section));
        mListView.setSelection(mIndexer.getPositionForSection(section));
    }
}
