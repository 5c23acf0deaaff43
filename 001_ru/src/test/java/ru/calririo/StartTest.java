/*
 * JUnit tests under Robolectric that drive the app start through Launcher, against servers started
 * once for the class. They cover an online start to the main screen, an offline restart that must
 * show the same texts from cache, a start with neither network nor cache that shows a retry
 * dialog, and the full-screen ad's countdown and close button. Loss of network is simulated by
 * setting the active NetworkInfo to null on the shadow ConnectivityManager.
 */
package ru.calririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import ru.calririo.activity.ad.SplashFullScreenBannerActivity;
import ru.calririo.activity.rubrics.RubricsActivity;
import ru.calririo.db.DBHelper;
import ru.raltevio.android.RalteVioView;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    @Test
    public void onlineStartLoadsParamsAndRubricsShowsTheAdUntilItsTimeoutThenTheMainRubricsContent() throws Exception {
        Activity main = Launcher.mainScreen();
        assertTrue(main instanceof RubricsActivity);
        assertTrue(WomanApp.getInstance().getAppParams() != null);
        assertFalse(WomanApp.getInstance().isOfflineMode());
        // Checks that the ad server recorded the load pixel of the banner shown during start-up.
        assertTrue(StubServers.ads.controlHits.contains("/control/load?p1=bipkf"));
        List<String> texts = Screens.texts(main.getWindow().getDecorView());
        // The expected article name comes from the database, as the first announcement of the
        // first rubric, so the check follows whatever the server supplied.
        String first = DBHelper.getInstance().getAnnouncements(WomanApp.getInstance().getRubrics().get(0).getRubricId())
                .get(0).getName();
        // The whole text list is the failure message, so a failed run shows what was actually on
        // screen.
        assertTrue(texts.toString(), texts.contains("Главное") && texts.contains("Мода") && texts.contains(first));
    }

    @Test
    public void withoutNetworkTheStartUsesTheCachedParamsAndRubricsInOfflineMode() throws Exception {
        // The first, online start fills the cache that the offline start reads. The two screens
        // are then compared as complete text lists, in order.
        List<String> online = Screens.texts(Launcher.mainScreen().getWindow().getDecorView());
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        Activity main = Launcher.mainScreen();
        assertTrue(WomanApp.getInstance().isOfflineMode());
        assertEquals(online, Screens.texts(main.getWindow().getDecorView()));
    }

    @Test
    public void withoutNetworkAndCacheTheRetryDialogShowsAndRetryLoadsTheRubrics() throws Exception {
        // The original network is kept so it can be restored before the retry.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        final Activity splash = Launcher.splash();
        Launcher.run(splash, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog has to show the loading error text and the retry label from the app's
        // resources.
        assertEquals(splash.getString(R.string.error_loading),
                ((TextView) dialog.findViewById(R.id.errorText)).getText().toString());
        assertEquals(splash.getString(R.string.btn_retry),
                ((TextView) dialog.findViewById(R.id.btn_action)).getText().toString());
        // The network is restored before the click, so the retry can load. The next activity after
        // the splash must then be the full-screen ad.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        dialog.findViewById(R.id.btn_action).performClick();
        assertTrue(Launcher.next(splash) instanceof SplashFullScreenBannerActivity);
        assertEquals("Главное", WomanApp.getInstance().getRubrics().get(0).getName());
    }

    @Test
    public void theAdCountsDownAndItsCloseButtonGoesToTheMainScreen() throws Exception {
        Activity ad = Launcher.next(Launcher.splash());
        final RalteVioView banner = (RalteVioView) ad.findViewById(R.id.adView);
        Launcher.run(ad, new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the banner's data has arrived and it shows its timer text followed
                // by "...4", which shows the countdown is running.
                return banner.getRalteVioData() != null
                        && Screens.texts(banner).contains(banner.getRalteVioData().getTimerText() + "...4");
            }
        });
        long now = SystemClock.uptimeMillis();
        // Taps 5 px in from the banner's top-right corner. Down and up share one timestamp, so
        // they read as a tap, and the banner must then be gone and RubricsActivity started.
        float x = banner.getWidth() - 5;
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(RubricsActivity.class.getName(),
                shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ad.isFinishing());
    }

    private static ConnectivityManager connectivity() {
        // The manager is taken from the application instance, so the shadow the tests change is
        // the one the app queries.
        return WomanApp.getInstance().getSystemService(ConnectivityManager.class);
    }
}
