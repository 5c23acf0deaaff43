/*
 * Holds the rubric list for a settings screen where entries can be reordered and toggled on or
 * off. The constructor builds the order and the checked set either from all non-main rubrics or
 * from saved "id=boolean" strings. remove and insert move entries, and check toggles one.
 * getRubricatorOrder writes the state back in the same string form the constructor reads.
 */
package ru.calririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.calririo.R;
import ru.calririo.entity.Rubric;
import ru.calririo.utils.UI.FontUtil;

public class RubricatorSettingsAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private List<Rubric> mRubrics = new ArrayList<Rubric>();
    /**
     * Ids of checked rubrics; membership, not position, decides each row's check mark.
     */
    private ArrayList<Integer> mCheckedItems = new ArrayList<Integer>();

    public RubricatorSettingsAdapter(Context ctx, List<Rubric> items, String[] order) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);

        if (order == null) {
            // Without a saved order, every non-main rubric is shown and checked, in input order.
            for (Rubric rub : items) {
                if (!rub.isMainRubric()) {
                    mRubrics.add(rub);
                    mCheckedItems.add(rub.getId());
                }
            }
        } else {
            for (int i = 0; i < order.length; i++) {
                // Each entry must look like "12=true"; an entry without "=" makes the second
                // nextToken throw NoSuchElementException, and a non-numeric id makes
                // Integer.valueOf throw NumberFormatException.
                StringTokenizer st = new StringTokenizer(order[i], "=");
                int id = Integer.valueOf(st.nextToken());
                boolean checked = Boolean.parseBoolean(st.nextToken());

                for (Rubric rub : items) {
                    if (rub.getId() == id && !rub.isMainRubric()) {
                        mRubrics.add(rub);
                        if (checked) {
                            mCheckedItems.add(id);
                        }
                        // Removes the match from the caller's list, which the caller sees
                        // afterwards; the break right after ends this loop before it iterates the
                        // changed list again.
                        items.remove(rub);
                        break;
                    }
                }
            }

            // Rubrics whose ids are absent from the saved strings are appended after the ordered
            // ones, unchecked.
            if (items.size() != 0) {
                for (Rubric rub : items) {
                    if (!rub.isMainRubric() && !mRubrics.contains(rub))
                        mRubrics.add(rub);
                }
            }
        }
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
        // The rubric id is the row id, so an id stays with its rubric when rows move.
        return mRubrics.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView name;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_settings_rubric, parent, false);
            name = (CheckedTextView) convertView.findViewById(R.id.text);
            name.setTypeface(FontUtil.getArialRegular());
        } else {
            // No holder: the text view is looked up on each bind, while the font set at inflation
            // stays on the reused view.
            name = (CheckedTextView) convertView.findViewById(R.id.text);
        }

        Rubric rubric = getItem(position);
        name.setText(rubric.getName());
        name.setChecked(mCheckedItems.contains(rubric.getId()));
        return convertView;
    }

    public void remove(Rubric item) {
        mRubrics.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Used with remove to move an entry: remove it first, then insert it at an index into the
     * shortened list.
     */
    public void insert(Rubric item, int to) {
        mRubrics.add(to, item);
        notifyDataSetChanged();
    }

    public void check(int position) {
        // Boxed as Integer so mCheckedItems.remove(id) picks remove(Object) and removes by value;
        // an int would select remove(int) and remove by index.
        Integer id = mRubrics.get(position).getId();
        if (mCheckedItems.contains(id)) {
            mCheckedItems.remove(id);
        } else {
            mCheckedItems.add(id);
        }
        notifyDataSetChanged();
    }

    public String[] getRubricatorOrder() {
        String order[] = new String[mRubrics.size()];

        for (int i = 0; i < mRubrics.size(); i++) {
            int id = mRubrics.get(i).getId();
            // Example: checked rubric 12 gives "12=true", the form the constructor parses when it
            // is given this order back.
            order[i] = id + "=" + mCheckedItems.contains(id);
        }

        return order;
    }
}
