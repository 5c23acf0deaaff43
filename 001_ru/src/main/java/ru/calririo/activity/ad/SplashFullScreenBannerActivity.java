/*
 * Shows a full-screen ad banner before the rubrics screen. The view stays invisible until the
 * banner image has loaded. Its URI is then read by reflection, the image's real size is requested,
 * and the banner is scaled to fit the screen with its aspect ratio kept before it is shown. Any of
 * three events opens the rubrics screen and finishes this one: the banner is hidden, there is no
 * banner data, or the screen resumes after a pause.
 */
package ru.calririo.activity.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.net.URI;

import ru.raltevio.android.RalteVioData;
import ru.raltevio.android.RalteVioView;
import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.BaseActivity;
import ru.calririo.activity.rubrics.RubricsActivity;
import ru.calririo.entity.AdPositionUrl;
import ru.calririo.utils.RalteVioUtils;
import ru.calririo.utils.UI.UIHelper;

public class SplashFullScreenBannerActivity extends BaseActivity {

    protected static final String TAG = SplashFullScreenBannerActivity.class.getSimpleName();
    /**
     * Set in onPause and cleared in onResume. While it is true, the banner-end callbacks leave
     * navigation to onResume.
     */
    private boolean mWasPaused;
    protected RalteVioView mAdView;


    public static void showActivity(Context context) {
        Intent mainIntent = new Intent(context, SplashFullScreenBannerActivity.class);
        context.startActivity(mainIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WomanApp womanApp = WomanApp.getInstance();
        final Point screenSize = UIHelper.getScreenSize(womanApp);
        setContentView(R.layout.activity_ad_fullscreen);
        mAdView = (RalteVioView) findViewById(R.id.adView);
        final String defaultBannerUrl =  AdPositionUrl.FULLSCREEN.getPositionUrl();
        mAdView.setBannerUrl(defaultBannerUrl);
        // Provisional size of the whole screen; it is replaced once the image's real dimensions
        // are known.
        mAdView.setBannerSize(screenSize.x, screenSize.y);
        mAdView.setFullscreen(true);
        mAdView.setOnBannerClickListener(new RalteVioView.OnBannerClickListener() {
            @Override
            public boolean onBannerClick(RalteVioView ralteVioView) {
                mAdView.openAdsUrl();
                return true;
            }
        });
        mAdView.setOnDataLoadedListener(new RalteVioView.OnDataLoadedListener() {
            @Override
            public boolean onDataLoaded(RalteVioView ralteVioView) {
                return false;
            }
        });
        mAdView.setOnBannerHiddenListener(new RalteVioView.OnBannerHiddenListener() {
            @Override
            public boolean onBannerHidden(RalteVioView ralteVioView) {
                Log.d(TAG, "onStop");
                onStopBanner();
                return true;
            }
        });
        mAdView.setOnNoBannerListener(new RalteVioView.OnNoBannerDataListener() {
            @Override
            public boolean onNoBannerData(RalteVioView ralteVioView) {
                Log.w(TAG, "onNoBanner");
                onStopBanner();
                return true;
            }
        });
        mAdView.setOnDataLoadedListener(new RalteVioView.OnDataLoadedListener() {
            @Override
            public boolean onDataLoaded(final RalteVioView ralteVioView) {
                RalteVioData ralteVioData = mAdView.getRalteVioData();
                final Class<? extends RalteVioData> ralteVioDataClass = ralteVioData.getClass();
                URI bannerUri = null;
                // read the static banner image URI from RalteVioData via reflection
                try {
                    // The field name must match the private field in RalteVioData. If it does not,
                    // bannerUri stays null and the banner shows at the screen size set above.
                    Field field = ralteVioDataClass.getDeclaredField("mStaticBannerUri");
                    field.setAccessible(true);
                    bannerUri = (URI) field.get(ralteVioData);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                // With a URI, visibility waits for the dimension callback. Without one, the banner
                // is shown right away at the full-screen size.
                if(bannerUri != null) {
                    final WomanApp womanApp = WomanApp.getInstance();
                    final Point screenSize = UIHelper.getScreenSize(womanApp);
                    correctBannerDimension(ralteVioView, bannerUri.toString(), screenSize);

                } else {
                    ralteVioView.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        // Kept hidden until sized, so the banner never appears at the provisional size.
        mAdView.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onResume(){
        super.onResume();
        // Coming back after any pause goes straight to the rubrics screen instead of showing the
        // banner again.
        if (mWasPaused) {
            mWasPaused = false;
            startRubricsActivity();
        } else {
            // Reached on the first resume after onCreate, since mWasPaused starts false.
            mAdView.setFullscreen(true);
            final String defaultBannerUrl =  AdPositionUrl.FULLSCREEN.getPositionUrl();
            mAdView.setBannerUrl(defaultBannerUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWasPaused = true;
    }

    protected void onStopBanner() {
        // Ignored while paused; the next onResume opens the rubrics screen instead, so it opens
        // once.
        if(!mWasPaused){
            startRubricsActivity();
        }
    }


    private void startRubricsActivity(){
        RubricsActivity.showActivity(SplashFullScreenBannerActivity.this);
        // Finishing removes the ad screen from the back stack.
        finish();
    }

    private void correctBannerDimension(final RalteVioView ralteVioView, final String imgUrl, final Point screenSize){
        RalteVioUtils.requestBannerDimension(imgUrl,new RalteVioUtils.OnResultListener() {
            @Override
            public void onResult(int width, int height) {
                // Picks the smaller ratio so both sides fit. For example, a 1080x1920 screen and a
                // 540x600 image give min(2.0, 3.2) = 2.0, which yields 1080x1200. The int casts
                // truncate.
                float scale = Math.min((float) screenSize.x/width, (float) screenSize.y/height);
                ralteVioView.setBannerSize((int)(width * scale),(int)(height * scale));
                ralteVioView.loadBannerImage();
                ralteVioView.showBanner();
                ralteVioView.setVisibility(View.VISIBLE);
            }
        });
    }

}
