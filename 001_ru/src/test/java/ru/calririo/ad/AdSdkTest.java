/*
 * Robolectric tests of the ad banner view against the in-process ad server. Each test gets a fresh
 * plain Activity as host and empty request logs, builds a banner from a layout or from attributes,
 * and waits for its background work with Screens.waitUntil. A banner counts as loaded once its
 * WebView has received a loadDataWithBaseURL page. It counts as shown once the test reports that
 * page finished, because the shadow WebView renders nothing. The tests check the loaded HTML, the
 * code requests' query and headers, the load, expand and close pixels the server logs, the
 * expanded dialog, the click confirmation, Wi-Fi-only loading and the WebView cache mode.
 */
package ru.calririo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.entity.AdPositionUrl;
import ru.raltevio.android.RalteVioView;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {

    private Activity activity;

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server's logs are static and shared by every test, so they are emptied here so that
        // counts and contains checks see only this test's requests.
        StubServers.ads.controlHits.clear();
        StubServers.ads.codeRequests.clear();
    }

    @Test
    public void smallLayoutBannerLoadsShowsItsImageAndSendsTheLoadPixel() {
        RalteVioView ad = shown(small());
        // The loaded HTML must reference the banner image the server returned for the small
        // layout.
        assertTrue(page(webView(ad)).contains("http://ads.raltevio.ru/banner/bipke.png"));
        assertEquals(View.VISIBLE, webView(ad).getVisibility());
        // A draw pass over the hierarchy comes before the wait for the load pixel.
        draw(ad);
        Screens.waitUntil(() -> StubServers.ads.controlHits.contains("/control/load?p1=bipke"));
    }

    @Test
    public void requestCarriesScreenSizeUserAgentAndTheServersCookie() {
        // auto_loading is off, so only the two explicit loadBannerData calls make requests, which
        // gives exactly two logged code requests.
        RalteVioView ad = new RalteVioView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.auto_loading, "false").build());
        ad.setBannerUrl(AdPositionUrl.INLINE.getPositionUrl());
        ad.loadBannerData();
        Screens.waitUntil(() -> ad.getRalteVioData() != null);
        ad.loadBannerData();
        Screens.waitUntil(() -> StubServers.ads.codeRequests.size() == 2 && ad.getRalteVioData() != null);
        // The logged request line is the query, a space, then headers. The trailing space ends the
        // size match, so for a 1080x1920 screen "&pdw=1080&pdh=1920 " cannot also match a longer
        // number.
        String size = "&pdw=" + activity.getResources().getDisplayMetrics().widthPixels
                + "&pdh=" + activity.getResources().getDisplayMetrics().heightPixels + " ";
        String first = StubServers.ads.codeRequests.get(0);
        assertTrue(first, first.contains("p1=bipke") && first.contains(size) && first.contains(" UA=Android "));
        // The second request must carry the cookie the server set on the first, which shows the
        // cookie is kept between loads.
        assertTrue(StubServers.ads.codeRequests.get(1).endsWith(" Cookie=luid1=user-bipke"));
    }

    @Test
    public void clickExpandsTheBannerAndClosingItSendsExpandAndClosePixels() {
        RalteVioView ad = shown(small());
        draw(ad);
        // A tap near the banner's top-left corner opens the expanded dialog.
        tap(ad, 5, 5);
        Dialog expanded = ShadowDialog.getLatestDialog();
        assertTrue(expanded.isShowing() && ad.isBannerExpanded());
        // The expanded banner's WebView is searched for inside the dialog's window.
        WebView big = webView((ViewGroup) expanded.getWindow().getDecorView());
        assertTrue(page(big).contains("/banner/expanded.png"));
        // The expand pixel is awaited only after the expanded page is reported finished.
        finishPage(big);
        assertEquals(View.VISIBLE, big.getVisibility());
        Screens.waitUntil(() -> StubServers.ads.controlHits.contains("/control/expand?p1=bipke"));
        // The close control is taken as the second child of the expanded WebView's parent.
        TextView close = (TextView) ((ViewGroup) big.getParent()).getChildAt(1);
        close.performClick();
        Screens.waitUntil(() -> StubServers.ads.controlHits.contains("/control/close?p1=bipke"));
        assertTrue(!expanded.isShowing() && !ad.isBannerExpanded());
    }

    @Test
    public void clickOnTheExpandedBannerAsksWithTheLayoutTextsThenOpensTheClickUrl() {
        // The confirmation texts come from the layout attributes, so the dialog must show these
        // instead of any defaults.
        RalteVioView ad = shown(new RalteVioView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ad_url, AdPositionUrl.INLINE.getPositionUrl())
                .addAttribute(R.attr.dialog_text, "Open the advertiser?")
                .addAttribute(R.attr.dialog_yes, "Go")
                .addAttribute(R.attr.dialog_no, "Stay").build()));
        tap(ad, 5, 5);
        View expandedLayout = webView((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ((View) expandedLayout.getParent()).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open the advertiser?", shadowOf(confirm).getMessage().toString());
        assertEquals("Stay", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The click URL is opened through a chooser, so the VIEW intent is read from EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://ads.raltevio.ru/click?p1=bipke", view.getDataString());
    }

    @Test
    public void wifiOnlyBannerLoadsNothingWithoutWifiAndLoadsOnWifi() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // ShadowNetworkInfo arguments are state, type, subtype, available and connected. Here
        // Wi-Fi is available but not connected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        RalteVioView ad = new RalteVioView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ad_url, AdPositionUrl.INLINE.getPositionUrl())
                .addAttribute(R.attr.use_wifi_only, "true").build());
        // Without Wi-Fi, no code request is made. The failure shows only as lastLoadingException,
        // and the view stays INVISIBLE.
        Screens.waitUntil(() -> ad.getLastLoadingException() != null);
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertTrue(StubServers.ads.codeRequests.isEmpty());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // Once Wi-Fi is connected, an explicit reload has to fetch data.
        ad.loadBannerData();
        Screens.waitUntil(() -> ad.getRalteVioData() != null);
    }

    @Test
    public void shownImageIsTriedFromTheCacheNextTimeUnlessCachingIsOff() {
        // Showing one banner first lets the second banner for the same placement load its image
        // with LOAD_CACHE_ONLY. With caching set to false, the WebView uses LOAD_NO_CACHE instead.
        shown(small());
        WebView again = webView(loaded(small()));
        assertEquals(WebSettings.LOAD_CACHE_ONLY, again.getSettings().getCacheMode());
        assertTrue(page(again).contains("http://ads.raltevio.ru/banner/bipke.png"));
        WebView uncached = webView(loaded(new RalteVioView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ad_url, AdPositionUrl.INLINE.getPositionUrl())
                .addAttribute(R.attr.caching, "false").build())));
        assertEquals(WebSettings.LOAD_NO_CACHE, uncached.getSettings().getCacheMode());
    }

    private RalteVioView small() {
        activity.setContentView(R.layout.include_ad_small);
        return (RalteVioView) activity.findViewById(R.id.adView);
    }

    static RalteVioView loaded(RalteVioView ad) {
        Screens.waitUntil(() -> {
            // The media check page is answered on every pass, so a check page the banner created
            // in the meantime cannot hold up its load.
            probeMedia();
            return webView(ad) != null && shadowOf(webView(ad)).getLastLoadDataWithBaseURL() != null;
        });
        return ad;
    }

    private static RalteVioView shown(RalteVioView ad) {
        finishPage(webView(loaded(ad)));
        return ad;
    }

    /** Plays the SDK's flash-check page, which answers through its JavaScript interface. */
    static void probeMedia() throws Exception {
        // Reads the checker's private static WebView by reflection. Null means no check page
        // exists yet, and then nothing is done.
        Field field = Class.forName("ru.raltevio.android.MediaSupportChecker").getDeclaredField("flashCheckWebView");
        field.setAccessible(true);
        WebView probe = (WebView) field.get(null);
        if (probe != null) {
            Object js = shadowOf(probe).getJavascriptInterface("flash_check");
            Method absent = js.getClass().getMethod("flashAbsent");
            // setAccessible lets the reflective call go through even when the interface object's
            // class is not public.
            absent.setAccessible(true);
            absent.invoke(js);
        }
    }

    /** The page's finish, with the URL the host reports for loadDataWithBaseURL: its base URL. */
    static void finishPage(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/");
        // A condition that is true at once makes waitUntil idle the main looper exactly once, so
        // work posted by the callback runs before the test continues.
        Screens.waitUntil(() -> true);
    }

    static String page(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    static WebView webView(ViewGroup group) {
        // Searches depth first and returns the first WebView in child order, so an earlier subtree
        // wins over a later sibling.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            WebView found = child instanceof WebView ? (WebView) child
                    : child instanceof ViewGroup ? webView((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void draw(View view) {
        // A 10x10 bitmap is enough here: drawing is clipped, but the draw pass still runs through
        // the whole hierarchy.
        view.getRootView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and position, so they read as a tap. The waitUntil that
        // follows runs the main looper once, so the tap's posted effects have happened before the
        // test checks them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Screens.waitUntil(() -> true);
    }
}
