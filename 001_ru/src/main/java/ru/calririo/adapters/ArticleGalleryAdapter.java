/*
 * Feeds a ViewPager with article gallery pages, each either a zoomable photo or a full-screen ad
 * banner. instantiateItem inflates the page for the media at that position, adds it to the
 * container and returns the view itself as the page key, which isViewFromObject and destroyItem
 * rely on. An ad page stays invisible with a progress bar until its banner data loads; then the
 * banner image's URI is read, its size fetched, and the banner is scaled to fit the screen before
 * being shown.
 */
package ru.calririo.adapters;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;

import ru.raltevio.android.RalteVioData;
import ru.raltevio.android.RalteVioView;
import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.entity.ArticlePhoto;
import ru.calririo.entity.IArticleMedia;
import ru.calririo.utils.RalteVioUtils;
import ru.calririo.utils.UI.ProgressImageLoadingListener;
import ru.calririo.utils.UI.UIHelper;
import ru.calririo.views.PinchImageView;

public class ArticleGalleryAdapter extends PagerAdapter {

	private final Context mContext;
	private final List<IArticleMedia> mPhotos;
	private final LayoutInflater mInflater;
	private final ImageLoader mImageLoader;
	private final PinchImageView.OnSingleTapListener mOnSingleTapListener;
	/**
	 * Read when each ad page is built, so setOnNoBannerListener must be called before pages are
	 * instantiated; pages made earlier keep the listener they got.
	 */
	private RalteVioView.OnNoBannerDataListener mOnNoBannerListener;

	public ArticleGalleryAdapter(Context ctx, List<IArticleMedia> articlePhotos,
			PinchImageView.OnSingleTapListener onSingleTapListener) {
		mContext = ctx;
		mInflater = LayoutInflater.from(mContext);
		mImageLoader = ImageLoader.getInstance();
		mPhotos = articlePhotos;
		mOnSingleTapListener = onSingleTapListener;
	}

	@Override
	public int getCount() {
		return mPhotos.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view as its key, so identity of view and key is enough.
		return view.equals(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final View view;
		final IArticleMedia media = mPhotos.get(position);
		// Ad entries get a banner layout; every other entry is treated as a photo.
		if (media.isAdBanner()) {
			view = mInflater.inflate(R.layout.item_article_gallery_ad, null);

			final View progress = view.findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
			final RalteVioView awView = (RalteVioView) view.findViewById(R.id.adView);

			WomanApp womanApp = WomanApp.getInstance();
			final Point screenSize = UIHelper.getScreenSize(womanApp);

			awView.setOnBannerShownListener(new RalteVioView.OnBannerShownListener() {

				@Override
				public boolean onBannerShown(RalteVioView ralteVioView) {
					progress.setVisibility(View.GONE);
					return false;
				}
			});
			// A provisional full-screen size; correctBannerDimension replaces it once the real
			// image size is known.
			awView.setBannerSize(screenSize.x, screenSize.y);
			awView.setOnDataLoadedListener(new RalteVioView.OnDataLoadedListener() {

				@Override
				public boolean onDataLoaded(RalteVioView ralteVioView) {
					RalteVioData ralteVioData = awView.getRalteVioData();
					// The static banner URI is private, so it is read via reflection.
					URI bannerUri = null;
					Class ralteVioDataClass = ralteVioData.getClass();
					try {
						// The name must match the ad library's private field. If the field is
						// absent or inaccessible, bannerUri stays null and the banner is shown
						// without resizing.
						Field field = ralteVioDataClass
								.getDeclaredField("mStaticBannerUri");
						field.setAccessible(true);
						bannerUri = (URI) field.get(ralteVioData);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
					// With no URI the banner is made visible at the provisional full-screen size
					// instead of being resized.
					if (bannerUri != null) {
						correctBannerDimension(ralteVioView, bannerUri.toString(),
								screenSize);
					} else {
						ralteVioView.setVisibility(View.VISIBLE);
					}
					return false;
				}
			});

			awView.setOnBannerHiddenListener(new RalteVioView.OnBannerHiddenListener() {

				@Override
				public boolean onBannerHidden(RalteVioView ralteVioView) {
					Log.w("onStop", "On banner stop in position: " + position);
					return true;
				}
			});

			awView.setOnNoBannerListener(mOnNoBannerListener);

			// Kept invisible until the data listener either resizes it or falls back to showing it
			// as is.
			awView.setVisibility(View.INVISIBLE);
		} else {
			view = mInflater.inflate(R.layout.item_article_gallery, null);
			// Any media that is not an ad banner must be an ArticlePhoto, or this cast throws.
			final ArticlePhoto photo = (ArticlePhoto) media;

			final PinchImageView image = (PinchImageView) view
					.findViewById(R.id.photo);
			image.setOnSingleTapListener(mOnSingleTapListener);
			mImageLoader.displayImage(photo.getPictureLink(), image,
					new ProgressImageLoadingListener(view
							.findViewById(R.id.progress),
							R.drawable.no_pic_big, ImageView.ScaleType.MATRIX));
		}
		// Inserted at index 0; the pager tracks pages through the returned key, not by child
		// order.
		container.addView(view, 0);
		return view;
	}

	private void correctBannerDimension(final RalteVioView ralteVioView,
			final String imgUrl, final Point screenSize) {
		RalteVioUtils.requestBannerDimension(imgUrl, new RalteVioUtils.OnResultListener() {

			@Override
			public void onResult(int width, int height) {
				Log.i("###", "imgUrl = " + imgUrl);
				Log.i("###", "screenSize.x = " + screenSize.x);
				Log.i("###", "screenSize.y = " + screenSize.y);

				// Fit-inside scale: a 600x400 image on a 1080x1920 screen gives min(1.8, 4.8) =
				// 1.8, so the banner becomes 1080x720 and keeps its aspect ratio.
				float scale = Math.min((float) screenSize.x / width,
						(float) screenSize.y / height);

				Log.i("###", "(width * scale) = " + (width * scale));
				Log.i("###", "(height * scale) = " + (height * scale));
				if (ralteVioView != null) {
					// Size is set before loading and showing so the banner image is laid out at
					// the scaled dimensions.
					ralteVioView.setBannerSize((int) (width * scale),
							(int) (height * scale));
					ralteVioView.loadBannerImage();
					ralteVioView.showBanner();
					ralteVioView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public IArticleMedia getItem(int position) {
		return mPhotos.get(position);
	}

	public void setOnNoBannerListener(RalteVioView.OnNoBannerDataListener listener) {
		mOnNoBannerListener = listener;
	}
}
