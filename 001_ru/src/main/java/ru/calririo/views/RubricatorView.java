/*
 * Builds one TextView tab per rubric in a LinearLayout inside a horizontal scroller. Each tab is
 * tagged with its Rubric, so clicks, styling and selection all read the rubric back from the tag.
 * setRubrics rebuilds the strip, selectRubric restyles every tab and scrolls the matching one
 * towards the centre, and clicks hand the tagged rubric to the listener. The arrow views are shown
 * or hidden after every layout and scroll, and updateArrows uses them, so setArrowViews needs to
 * come before the first layout.
 */
package ru.calririo.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.calririo.activity.rubrics.OnSelectedRubricChangeListener;
import ru.calririo.entity.Rubric;
import ru.calririo.utils.SettingsUtils;
import ru.calririo.utils.UI.FontUtil;

/**
 * Horizontal strip of top-level rubric tabs. The main rubrics come first, then the others in the
 * order and selection saved by SettingsRubricatorActivity (all of them while nothing is saved).
 * The arrows show while the strip can scroll to their side.
 */
public class RubricatorView extends HorizontalScrollView implements View.OnClickListener {
    private final LinearLayout mStrip;
    private View mLeftArrow;
    private View mRightArrow;
    private OnSelectedRubricChangeListener mListener;

    public RubricatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mStrip = new LinearLayout(context);
        // A WRAP_CONTENT width lets the strip grow wider than the scroller, which is what makes it
        // scrollable. MATCH_PARENT height gives the tabs the full height.
        addView(mStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setArrowViews(View left, View right) {
        mLeftArrow = left;
        mRightArrow = right;
        updateArrows();
    }

    public void setOnRubricChangeListener(OnSelectedRubricChangeListener listener) {
        mListener = listener;
    }

    public void setRubrics(List<Rubric> rubrics) {
        // Main rubrics always lead, in the order of the given list.
        List<Rubric> shown = new ArrayList<Rubric>();
        for (Rubric r : rubrics) {
            if (r.isMainRubric()) {
                shown.add(r);
            }
        }
        List<Integer> checked = SettingsUtils.getRubricatorCheckedOrder(getContext());
        // A null saved order means nothing has been saved, so every non-main rubric follows in
        // list order.
        if (checked == null) {
            for (Rubric r : rubrics) {
                if (!r.isMainRubric()) {
                    shown.add(r);
                }
            }
        } else {
            // Otherwise the saved id order is followed. Ids that match no rubric, or only a main
            // rubric, add nothing, and rubrics whose id is not saved are left out. The break takes
            // the first match for each id.
            for (int id : checked) {
                for (Rubric r : rubrics) {
                    if (r.getId() == id && !r.isMainRubric()) {
                        shown.add(r);
                        break;
                    }
                }
            }
        }

        // Old tabs are removed, so repeated calls replace the strip rather than append to it. New
        // tabs start unhighlighted, so selectRubric has to be called again afterwards.
        mStrip.removeAllViews();
        // Horizontal padding of 12 dp, so 36 px at density 3.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (Rubric r : shown) {
            TextView tab = new TextView(getContext());
            tab.setText(r.getName());
            tab.setTypeface(FontUtil.getArialRegular());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setTag(r);
            tab.setOnClickListener(this);
            styleTab(tab, false);
            mStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Highlights the tab of the rubric and scrolls it into view, without notifying the listener.
     * A rubric without a tab (or null) leaves no tab highlighted.
     */
    public void selectRubric(Rubric rubric) {
        for (int i = 0; i < mStrip.getChildCount(); i++) {
            final TextView tab = (TextView) mStrip.getChildAt(i);
            // Matching goes through Rubric.equals against each tab's tag. The tag is always set,
            // because setRubrics tags every tab it adds.
            boolean selected = tab.getTag().equals(rubric);
            styleTab(tab, selected);
            if (selected) {
                // The scroll is posted so it runs after pending layout has given the tab its
                // position and width. The target centres the tab: a tab at left 600 with width
                // 100, in a view 400 wide, gives 600 - 150 = 450.
                post(new Runnable() {
                    @Override
                    public void run() {
                        smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                    }
                });
            }
        }
    }

    private void styleTab(TextView tab, boolean selected) {
        Rubric r = (Rubric) tab.getTag();
        // Colours come from the rubric's strings. An empty or null string falls back to white on
        // dark grey when selected, and dark grey on transparent otherwise.
        tab.setTextColor(parseColor(selected ? r.getSelectedTextColor() : r.getTextColor(),
                selected ? Color.WHITE : Color.DKGRAY));
        tab.setBackgroundColor(parseColor(selected ? r.getSelectedBgColor() : r.getBgColor(),
                selected ? Color.DKGRAY : Color.TRANSPARENT));
    }

    private static int parseColor(String color, int defaultColor) {
        // A non-empty string that Color.parseColor cannot read makes it throw
        // IllegalArgumentException.
        return TextUtils.isEmpty(color) ? defaultColor : Color.parseColor(color);
    }

    @Override
    public void onClick(View v) {
        // A click only notifies the listener. The highlight changes only when selectRubric is
        // called.
        mListener.selectRubric((Rubric) v.getTag());
    }

    private void updateArrows() {
        // The left arrow shows once the strip is scrolled past its start. The right arrow shows
        // while the strip extends past the visible end: with scroll 0, a view 400 wide and a strip
        // 900 wide, only the right one shows. INVISIBLE keeps the arrows' space in their layout.
        mLeftArrow.setVisibility(getScrollX() > 0 ? View.VISIBLE : View.INVISIBLE);
        mRightArrow.setVisibility(getScrollX() + getWidth() < mStrip.getWidth() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateArrows();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Checked again after layout, because adding tabs changes the strip's width without any
        // scroll.
        updateArrows();
    }
}
