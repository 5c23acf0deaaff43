/*
 * Lists horoscope signs, one row each with an image, a localized name and a date text, taken from
 * Horoscope items that addAll appends. getView binds each recycled row through a cached holder.
 */
package ru.calririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.calririo.R;
import ru.calririo.entity.Horoscope;
import ru.calririo.utils.UI.FontUtil;

public class HoroscopeAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Only grows: addAll appends and refreshes the view, and nothing removes items.
     */
    private List<Horoscope> mHoroscopes = new ArrayList<Horoscope>();

    public HoroscopeAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
    }

    public void addAll(List<Horoscope> items) {
        mHoroscopes.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mHoroscopes.size();
    }

    @Override
    public Horoscope getItem(int position) {
        return mHoroscopes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HoroscopeViewHolder horoscopeVH;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_horoscope, null);
            horoscopeVH = new HoroscopeViewHolder();
            horoscopeVH.image = (ImageView) convertView.findViewById(R.id.image);
            horoscopeVH.name = (TextView) convertView.findViewById(R.id.name);
            horoscopeVH.date = (TextView) convertView.findViewById(R.id.date);
            // The fonts are set only when a row is first inflated; they stay on recycled views, so
            // a rebind only has to change the text and the image.
            horoscopeVH.name.setTypeface(FontUtil.getArialBold());
            horoscopeVH.date.setTypeface(FontUtil.getArialRegular());
            convertView.setTag(horoscopeVH);
        } else {
            horoscopeVH = (HoroscopeViewHolder) convertView.getTag();
        }

        Horoscope horoscope = getItem(position);
        // getName() returns a string resource id, resolved through the context's resources so the
        // name follows the device's locale.
        horoscopeVH.name.setText(mContext.getResources().getString(horoscope.getName()));
        horoscopeVH.date.setText(horoscope.getDate());
        // getImageRes() is a drawable resource id, set directly with no asynchronous loading.
        horoscopeVH.image.setImageResource(horoscope.getImageRes());

        return convertView;
    }

    private class HoroscopeViewHolder {
        public ImageView image;
        public TextView name;
        public TextView date;
    }
}
