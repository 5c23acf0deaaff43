/*
 * Shows a fixed set of image URLs as cells, loading each through the shared ImageLoader with a
 * progress bar. Tapping a cell opens ImageViewActivity with that cell's URL. getView stores the
 * URL in the view's contentObj tag, and onClick reads it from there.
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
import ru.calririo.activity.forum.ImageViewActivity;
import ru.calririo.utils.UI.ProgressImageLoadingListener;

public class MessageImagesAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private List<String> mImages;
    private final ImageLoader imageLoader = ImageLoader.getInstance();

    public MessageImagesAdapter(Context ctx, List<String> images) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        // Copied into the adapter's own list, so later changes to the caller's list don't change
        // the cells; no method adds or removes images afterwards.
        mImages = new ArrayList<String>(images);
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public String getItem(int position) {
        return mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder imageVH;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_forum_message_image, null);
            imageVH = new ImageViewHolder();
            imageVH.image = (ImageView) convertView.findViewById(R.id.image);
            imageVH.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            convertView.setTag(imageVH);
            // The listener is attached once per inflated view; the URL it needs comes from the tag
            // that each bind refreshes.
            convertView.setOnClickListener(this);

        } else {
            imageVH = (ImageViewHolder) convertView.getTag();
        }
        // Set on every bind because a recycled view still carries the URL of the position it
        // showed before.
        convertView.setTag(R.id.contentObj, mImages.get(position));

        // The listener gets this cell's progress bar, the no_pic drawable and fit-center scaling,
        // so images are shown whole, not cropped.
        imageLoader.displayImage(mImages.get(position), imageVH.image, new ProgressImageLoadingListener(imageVH.progress, R.drawable.no_pic, ImageView.ScaleType.FIT_CENTER));
        return convertView;
    }

    private class ImageViewHolder {
        public ImageView image;
        public ProgressBar progress;
    }

    @Override
    public void onClick(View v) {
        // Every view that has this listener was bound in getView, so it holds a String URL by the
        // time it can be tapped.
        String image = (String) v.getTag(R.id.contentObj);
        ImageViewActivity.showActivity(mContext, image);
    }
}
