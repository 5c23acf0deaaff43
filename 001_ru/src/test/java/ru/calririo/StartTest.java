package ru.calririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import ru.calririo.activity.SplashActivity;
import ru.calririo.activity.ad.SplashFullScreenBannerActivity;
import ru.calririo.activity.rubrics.RubricsActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    @Test
    public void onlineStartLoadsParamsAndRubricsThenShowsTheFullScreenAd() {
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screens.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashFullScreenBannerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(WomanApp.getInstance().getAppParams() != null);
        assertTrue(!WomanApp.getInstance().isOfflineMode());
    }
}
