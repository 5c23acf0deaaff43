package ru.calririo.utils.UI;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * Shows a progress view while an image loads, then the image with the given scale type, or the
 * fail image when there is no image (also for an empty URL).
 */
public class ProgressImageLoadingListener implements ImageLoadingListener {
	private final View mProgress;
	private final int mFailImageRes;
	private final ImageView.ScaleType mLoadedScaleType;

	public ProgressImageLoadingListener(View progress, int failImageRes, ImageView.ScaleType loadedScaleType) {
		mProgress = progress;
		mFailImageRes = failImageRes;
		mLoadedScaleType = loadedScaleType;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		mProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		showFailImage(view);
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage == null) {
			showFailImage(view);
			return;
		}
		mProgress.setVisibility(View.GONE);
		((ImageView) view).setScaleType(mLoadedScaleType);
	}

	/**
	 * A cancelled load leaves the view alone: the view now belongs to a newer load.
	 */
	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}

	private void showFailImage(View view) {
		mProgress.setVisibility(View.GONE);
		((ImageView) view).setImageResource(mFailImageRes);
	}
}
