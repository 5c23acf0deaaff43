/*
 * Drives a small ad banner layout: sizes the ad view, shows the layout when a banner arrives and
 * hides it when no banner comes or the close button is pressed. Closing, by the button or by the
 * ad view's hidden event, stores false for the small-ad flag in SettingsUtils. showAdView and
 * onResume both check that flag and hide the layout when it is false.
 */
package ru.calririo.utils.UI;

import android.graphics.Point;
import android.view.View;
import android.widget.ImageButton;

import ru.raltevio.android.RalteVioView;
import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.utils.SettingsUtils;

public class AdWiredSmallBannerHelper {
	protected static final String TAG = AdWiredSmallBannerHelper.class
			.getSimpleName();
	
    private RalteVioView mAdView;
    private View mAdLayout;
	private ImageButton mCloseButton;

	public AdWiredSmallBannerHelper(View adLayout, final int screenWidth) {
		
		if(adLayout == null){
			throw new IllegalArgumentException("adlayout can't be null");
		}

		this.mAdLayout = adLayout;
		this.mCloseButton = (ImageButton) mAdLayout
				.findViewById(R.id.btn_adClose);
		
		WomanApp womanApp = WomanApp.getInstance();
		Point screenSize = UIHelper.getScreenSize(womanApp);
		
		mAdView = (RalteVioView) mAdLayout.findViewById(R.id.adView);
		// Banner height is one sixth of the given width: a width of 720 gives 120.
		mAdView.setBannerSize(screenWidth, screenWidth/6);
		// The expanded size is the full screen size from the application, not the passed width.
		mAdView.setExpandedSize(screenSize.x, screenSize.y);
		mAdView.setOnBannerShownListener(new RalteVioView.OnBannerShownListener() {
			@Override
			public boolean onBannerShown(RalteVioView sender) {
				showAdView();
				return true;
			}
		});

		mAdView.setOnBannerHiddenListener(new RalteVioView.OnBannerHiddenListener() {
			@Override
			public boolean onBannerHidden(RalteVioView sender) {
				SettingsUtils.setAdSmallEnabled(WomanApp.getInstance(), false);
				hideAdView(true);
				return true;
			}
		});
		
		mAdView.setOnNoBannerListener(new RalteVioView.OnNoBannerDataListener() {
			@Override
			public boolean onNoBannerData(RalteVioView sender) {
					hideAdView(false);
				return true;
			}
		});

		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsUtils.setAdSmallEnabled(WomanApp.getInstance(), false);
				hideAdView(false);
			}
		});
		
	}
	
	protected void hideAdView(boolean onlyButton) {
		if (!onlyButton) {
			// post queues the visibility change on the view's UI thread, so the change also lands
			// when this is called off that thread.
			mAdLayout.post(new Runnable() {
				
				@Override
				public void run() {
					mAdLayout.setVisibility(View.GONE);
				}
			});
		}
	}
	

	protected void showAdView() {
		if (SettingsUtils.isAdSmallEnabled(WomanApp.getInstance())) {
			mAdLayout.setVisibility(View.VISIBLE);
		} else {
			hideAdView(false);
		}
	}

	/**
	 * Call from the host's onResume, so a layout whose flag was turned off elsewhere is hidden on
	 * return.
	 */
	public void onResume() {
		if (!SettingsUtils.isAdSmallEnabled(WomanApp.getInstance())) {
			hideAdView(false);
		}
	}
}
