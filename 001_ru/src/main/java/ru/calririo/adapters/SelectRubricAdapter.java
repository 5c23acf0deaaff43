/*
 * Lists forum rubrics as side-menu rows, coloring those whose id is in a selected-id list and
 * marking rubrics that have sub-rubrics with a right arrow. addAll appends rubrics and clear drops
 * them, while the selected ids are kept in a list the adapter owns.
 */
package ru.calririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.calririo.R;
import ru.calririo.entity.Rubric;
import ru.calririo.utils.UI.FontUtil;

public class SelectRubricAdapter extends BaseAdapter {

    private List<Rubric> mRubrics = new ArrayList<Rubric>();
    /**
     * The adapter's own list; setSelectedId refills it instead of replacing it, so a reference
     * obtained from getSelectedId stays current.
     */
    private ArrayList<Integer> mSelectedId;

    private LayoutInflater mInflater;
    private Context mContext;

    public SelectRubricAdapter(Context context, ArrayList<Integer> selectedId) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mSelectedId = new ArrayList<Integer>();
        setSelectedId(selectedId);
    }

    public void addAll(List<Rubric> rubrics) {
        mRubrics.addAll(rubrics);
        // Only index 0 of the whole list is checked, so an entry with id -1 is dropped only when
        // it ends up first, for example on the first addAll after clear.
        if (!mRubrics.isEmpty() && mRubrics.get(0).getId() == -1) {
            mRubrics.remove(0);
        }

        notifyDataSetChanged();
    }

    public ArrayList<Integer> getSelectedId() {
        return mSelectedId;
    }

    public void setSelectedId(ArrayList<Integer> selectedId) {
        mSelectedId.clear();
        // Copies the given ids into the owned list. It does not refresh the list, so shown rows
        // change color only on their next bind.
        mSelectedId.addAll(selectedId);
    }

    public void clear() {
        mRubrics.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, because the cast below relies on it.
        convertView = (convertView == null ? mInflater.inflate(R.layout.row_sidemenu, parent, false) : convertView);

        TextView text = (TextView) convertView;

        Rubric item = getItem(position);
        text.setText(item.getName());
        text.setTypeface(FontUtil.getGeorgiaRegular());

        if (mSelectedId.contains(item.getId())) {
            // Selected rows get the fixed pressed color; the others get the color state list, so
            // they still change color when pressed.
            text.setTextColor(mContext.getResources().getColor(R.color.sidemenu_item_pressed));
        } else {
            text.setTextColor(mContext.getResources().getColorStateList(R.color.sidemenu_item_color));
        }

        // Both branches set the drawables, because a recycled row may still carry the arrow from
        // another rubric.
        if (item.hasSubRubrics()) {
            text.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_right, 0);
        } else {
            text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        return text;
    }

    @Override
    public int getCount() {
        return mRubrics.size();
    }

    @Override
    public Rubric getItem(int position) {
        return mRubrics.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
