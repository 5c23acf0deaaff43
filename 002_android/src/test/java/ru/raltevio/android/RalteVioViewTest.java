/*
 * Tests the banner view with Robolectric, running the main looper by hand. create() and
 * fullscreen() put a bare RalteVioView into a plain activity, feed it ad XML parsed by
 * RalteVioXmlParser, answer the flash-support check as absent through its JavaScript interface,
 * finish the banner page load and draw once. The hidden counter records how often the hidden
 * listener fires, so tests can check that a banner hides exactly once. Other tests cover the flash
 * web view reloading its own URL when shown again, the HTML banner asking before opening a link,
 * and how long the URL constructor waits for data.
 */
package ru.raltevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RalteVioViewTest {

    /**
     * Points the image, load and close controls at port 1 on the loopback address, which normally
     * has no listener, so these requests fail fast; root is left open for each test to add tags
     * and close.
     */
    private static final String V1 = "<root><AdImageStatic>http://127.0.0.1:1/b.png</AdImageStatic>"
            + "<LoadControl>http://127.0.0.1:1/load</LoadControl><CloseControl>http://127.0.0.1:1/close</CloseControl>";

    private Activity activity;
    /**
     * Counts calls of the hidden listener set in fullscreen(); JUnit makes a new instance for each
     * test, so it starts at zero.
     */
    private int hidden;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void fullscreenBannerCountsItsTimerDownThenHides() throws Exception {
        RalteVioView ad = fullscreen(V1 + "<TimeOut>2</TimeOut><TimerText>Closing in</TimerText></root>");
        assertEquals(View.VISIBLE, ad.getChildAt(1).getVisibility());
        // With TimeOut 2 the line is the TimerText, three dots and the seconds left; one idled
        // second later it reads 1, and after the second one the banner is gone.
        assertEquals("Closing in...2", timeLine(ad));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Closing in...1", timeLine(ad));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(1, hidden);
    }

    @Test
    public void fullscreenCloseButtonHidesTheBannerOnce() throws Exception {
        RalteVioView ad = fullscreen(V1 + "</root>");
        long now = SystemClock.uptimeMillis();
        // Taps 5 px inside the top-right corner; one DOWN and UP pair must hide the banner and
        // call the listener just once.
        float x = ad.getWidth() - 5;
        ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(1, hidden);
    }

    @Test(timeout = 30000)
    public void fullscreenConstructorWaitsForItsDataNoLongerThanTheDataTimeout() throws Exception {
        // ServerSocket(0) binds a free port and never accepts or answers, so the load pixel sent
        // there hangs.
        try (ServerSocket stalled = new ServerSocket(0)) {
            // The shown banner's load pixel goes to a server that never answers; the data load queues behind it.
            fullscreen(V1.replace(":1/load", ":" + stalled.getLocalPort() + "/load") + "</root>");
            long start = System.nanoTime();
            new RalteVioView(activity, "http://127.0.0.1:1/getCode?p1=x", true);
            // The constructor that takes a URL and true waits for its data; it must return within
            // 20 s (20_000_000_000 ns), under the test's 30 s timeout, even with its request stuck
            // behind the stalled pixel.
            assertTrue(System.nanoTime() - start < 20_000_000_000L);
        }
    }

    @Test
    public void flashBannerShownAgainReloadsItsOwnUrl() {
        RalteVioWebView web = new RalteVioWebView(activity, null, new RalteVioImageListener() {
            public void onImageLoaded() {
            }

            public void onImageLoadingFailed() {
            }
        });
        web.loadBanner("http://127.0.0.1:1/b.swf", false);
        // Ends the first page load; hiding and then showing the view must load the page again with
        // the banner's own swf URL in its data.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
        web.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/b.swf"));
    }

    @Test
    public void htmlBannerLinkAsksThenOpensTheLink() throws Exception {
        RalteVioView ad = create();
        ad.onDataLoaded(RalteVioXmlParser.parseAdsData(
                "<root><HTMLResource><![CDATA[<a href=\"http://adv.example/go\">ad</a>]]></HTMLResource></root>"));
        WebView web = webView(ad);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("http://adv.example/go"));
        // Hands the banner link to the client as a navigation, which must first ask with an Open
        // Browser? dialog.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://adv.example/go");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open Browser?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work runs on the looper, so the looper is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, and the link sits on the intent inside its
        // EXTRA_INTENT.
        assertEquals("http://adv.example/go", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    private RalteVioView fullscreen(String xml) throws Exception {
        RalteVioView ad = create();
        ad.setFullscreen(true);
        ad.setOnBannerHiddenListener(new RalteVioView.OnBannerHiddenListener() {
            @Override
            public boolean onBannerHidden(RalteVioView view) {
                hidden++;
                // Returns false on each call; the tests only count the calls.
                return false;
            }
        });
        ad.onDataLoaded(RalteVioXmlParser.parseAdsData(xml));
        WebView web = webView(ad);
        // Finishes the banner page as if the asset page had loaded, so the view can go on to show
        // the banner.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
        shadowOf(Looper.getMainLooper()).idle();
        // Drawing into a 10x10 bitmap runs the view's draw pass once.
        ad.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        return ad;
    }

    /** The view as code creates it, like the app's full-screen banner: no URL, loaded by hand. */
    private RalteVioView create() {
        // The one-argument constructor takes no URL, so nothing is shown until onDataLoaded is
        // called.
        RalteVioView ad = new RalteVioView(activity);
        activity.setContentView(ad);
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    /** Plays the flash-check page, which answers through its JavaScript interface, then finds the banner's web view. */
    private static WebView webView(RalteVioView ad) throws Exception {
        // MediaSupportChecker keeps its probe WebView in a static field; it is read by reflection
        // and may be null, in which case there is nothing to answer.
        Field field = MediaSupportChecker.class.getDeclaredField("flashCheckWebView");
        field.setAccessible(true);
        WebView probe = (WebView) field.get(null);
        if (probe != null) {
            Object js = shadowOf(probe).getJavascriptInterface("flash_check");
            Method absent = js.getClass().getMethod("flashAbsent");
            absent.setAccessible(true);
            // Calls flashAbsent on the interface named flash_check, as the probe page's script
            // would, to answer the flash check.
            absent.invoke(js);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first WebView child; the idle just before lets work queued by the check
        // answer run first.
        for (int i = 0; i < ad.getChildCount(); i++) {
            if (ad.getChildAt(i) instanceof WebView) {
                return (WebView) ad.getChildAt(i);
            }
        }
        throw new AssertionError("no web view");
    }

    private static String timeLine(RalteVioView ad) {
        // Child 1 of the banner is the timer panel and its child 1 is the text line; these indexes
        // match the layout this test expects.
        return ((TextView) ((ViewGroup) ad.getChildAt(1)).getChildAt(1)).getText().toString();
    }
}
