package ru.calririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.calririo.R;
import ru.calririo.utils.UI.ProgressImageLoadingListener;

public class AttachedImagesAdapter extends BaseAdapter implements View.OnClickListener {

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Holds plain file-system paths, not URIs; getView adds the scheme.
	 */
	private List<String> mImages = new ArrayList<String>();

	public AttachedImagesAdapter(Context ctx) {
		mContext = ctx;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void add(String imageUrl) {
		mImages.add(imageUrl);
		notifyDataSetChanged();
	}
	
	public void addAll(List<String> images) {
		mImages.addAll(images);
		notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageViewHolder imageVH;
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.item_forum_create_image, null);
			imageVH = new ImageViewHolder();
			imageVH.image = (ImageView)convertView.findViewById(R.id.image);
			imageVH.progress = (ProgressBar)convertView.findViewById(R.id.progress);
			imageVH.delete = (Button)convertView.findViewById(R.id.btn_delete);
			convertView.setTag(imageVH);
			
			imageVH.delete.setOnClickListener(this);
		}
		else {
			imageVH = (ImageViewHolder)convertView.getTag(); 
		}
		
		// Recycled rows arrive through the else branch, so the tag must be rewritten on every bind
		// or a reused button would delete the row it showed before.
		imageVH.delete.setTag(position);//don't combine it with previous "if"
		
		imageLoader.displayImage("file://"+mImages.get(position), imageVH.image, new ProgressImageLoadingListener(imageVH.progress, R.drawable.no_pic, ImageView.ScaleType.FIT_CENTER));
		return convertView;
	}

	private class ImageViewHolder {
		public ImageView image;
		public ProgressBar progress;
		public Button delete;
	}

	public ArrayList<String> getImages() {
		// Safe cast only because mImages is created as an ArrayList; callers get the list itself.
		return (ArrayList<String>) mImages;
	}

	@Override
	public void onClick(View v) {
		try {
			// A stale index past the end is ignored, and the list is refreshed either way.
			mImages.remove(((Integer)v.getTag()).intValue());
		} catch(IndexOutOfBoundsException e) {}
		notifyDataSetChanged();
	}
}
