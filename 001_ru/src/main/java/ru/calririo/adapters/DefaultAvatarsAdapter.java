/*
 * Shows a grid or list of avatar images, each entry being an image URL. addAvatars appends URLs
 * and refreshes the view, and getView binds each recycled cell through a cached view holder. It
 * hands the URL to the shared ImageLoader with a listener built from that cell's progress bar, the
 * default avatar drawable and center-crop scaling.
 */
package ru.calririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.calririo.R;
import ru.calririo.utils.UI.ProgressImageLoadingListener;

public class DefaultAvatarsAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Only grows: addAvatars appends, so passing the same list twice shows each URL twice.
     */
    private List<String> mAvatars = new ArrayList<String>();
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public DefaultAvatarsAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
    }

    public void addAvatars(List<String> items) {
        mAvatars.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAvatars.size();
    }

    @Override
    public String getItem(int position) {
        return mAvatars.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AvatarViewHolder avatarVH;

        if (convertView == null) {
            // The holder goes into the view tag so a recycled view can skip the findViewById
            // lookups below.
            convertView = mInflater.inflate(R.layout.item_default_avatar, null);
            avatarVH = new AvatarViewHolder();
            avatarVH.image = (ImageView) convertView.findViewById(R.id.avatar);
            avatarVH.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            convertView.setTag(avatarVH);
        } else {
            avatarVH = (AvatarViewHolder) convertView.getTag();
        }

        // Runs on every bind, new or recycled, so a reused cell loads this position's URL instead
        // of keeping the image it showed before.
        imageLoader.displayImage(mAvatars.get(position), avatarVH.image, new ProgressImageLoadingListener(avatarVH.progress, R.drawable.avatar_default, ImageView.ScaleType.CENTER_CROP));
        return convertView;
    }

    private class AvatarViewHolder {
        public ImageView image;
        public ProgressBar progress;
    }
}
