/*
 * These Robolectric tests check ad placements across several screens. The placements are a
 * closable small banner on the rubrics screen, a row inside the article list, an ad in the side
 * menu, an ad page in the photo gallery, and a full-screen ad after the splash. Stub servers start
 * once for the class. Before each test, the recorded ad hits and code requests are cleared and the
 * splash screen runs until it asks for its next activity, so every test starts from the same
 * state. Each test then finds an ad view, drives its web view through the AdSdkTest helpers, and
 * checks visibility, served page content and requests seen by the stub.
 */
package ru.calririo.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.activity.SplashActivity;
import ru.calririo.activity.ad.SplashFullScreenBannerActivity;
import ru.calririo.activity.article.ArticleGalleryActivity;
import ru.calririo.activity.rubrics.RubricsActivity;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticlePhoto;
import ru.calririo.utils.SettingsUtils;
import ru.raltevio.android.RalteVioView;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AppAdsTest {

    @BeforeClass
    public static void servers() {
        // Runs once before any test, so the stub servers are already up when the first activity is
        // built.
        Screens.startServers();
    }

    @Before
    public void startData() {
        // Both lists are cleared before each test because the tests assert with contains on them,
        // and entries left by an earlier test could make those checks pass falsely.
        StubServers.ads.controlHits.clear();
        StubServers.ads.codeRequests.clear();
        // The splash screen is set up and polled until it queues its next activity. That intent is
        // then taken off the queue, so the launch from the splash does not leak into the test.
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Screens.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void smallBannerShowsAndItsCloseButtonTurnsSmallAdsOffOnEveryScreen() {
        RubricsActivity rubrics = Robolectric.buildActivity(RubricsActivity.class).setup().get();
        View adLayout = rubrics.findViewById(R.id.adLayout);
        RalteVioView ad = (RalteVioView) adLayout.findViewById(R.id.adView);
        // The ad is loaded, its web view's page is finished and the view is drawn before any
        // visibility is asserted.
        AdSdkTest.finishPage(AdSdkTest.webView(AdSdkTest.loaded(ad)));
        AdSdkTest.draw(ad);
        assertEquals(View.VISIBLE, adLayout.getVisibility());
        assertEquals(View.VISIBLE, AdSdkTest.webView(ad).getVisibility());
        rubrics.findViewById(R.id.btn_adClose).performClick();
        // The layout is hidden asynchronously after the close click, so the test polls instead of
        // asserting at once.
        Screens.waitUntil(() -> adLayout.getVisibility() == View.GONE);
        assertFalse(SettingsUtils.isAdSmallEnabled(rubrics));
        // A newly built rubrics screen must also hide its ad layout, which shows the setting
        // outlives the screen whose close button was clicked.
        View next = Robolectric.buildActivity(RubricsActivity.class).setup().get().findViewById(R.id.adLayout);
        Screens.waitUntil(() -> next.getVisibility() == View.GONE);
    }

    @Test
    public void articleListShowsAnInlineAdRowSizedToTheScreen() {
        RubricsActivity rubrics = Robolectric.buildActivity(RubricsActivity.class).setup().get();
        List<RalteVioView> inList = new ArrayList<RalteVioView>();
        // Each poll first empties the list so ads from earlier passes are not counted twice. It
        // scrolls to the last row so list rows get created, and it keeps only ad views that are
        // direct children of the list and already hold ad data.
        Screens.waitUntil(() -> {
            inList.clear();
            AbsListView list = (AbsListView) rubrics.findViewById(android.R.id.list);
            list.setSelection(list.getCount() - 1);
            for (RalteVioView ad : ads(rubrics.getWindow().getDecorView())) {
                if (ad.getParent() instanceof AbsListView && ad.getRalteVioData() != null) {
                    inList.add(ad);
                }
            }
            return !inList.isEmpty();
        });
        assertTrue(AdSdkTest.page(AdSdkTest.webView(AdSdkTest.loaded(inList.get(0)))).contains("/banner/bipke.png"));
        int width = rubrics.getResources().getDisplayMetrics().widthPixels;
        // The code request must end with the display width in pixels. For example, a
        // 480-pixel-wide display must produce pdw=480, so the inline ad is requested at screen
        // width.
        assertTrue(StubServers.ads.codeRequests.toString().contains("p1=bipke&p2=eocx&pfc=a&pfb=a&plp=a&pli=a&pop=a&pdw=" + width));
    }

    @Test
    public void sideMenuShowsItsTopMenuAd() {
        RubricsActivity rubrics = Robolectric.buildActivity(RubricsActivity.class).setup().get();
        // The rubric list only exists after the side menu is opened, hence the wait before looking
        // it up.
        rubrics.findViewById(R.id.btn_slidemenu).performClick();
        Screens.waitUntil(() -> rubrics.findViewById(R.id.lv_rubrics) != null);
        // The ad is found three parents above the rubric list, so this lookup depends on how the
        // side menu's layout is nested.
        RalteVioView ad = (RalteVioView) ((View) rubrics.findViewById(R.id.lv_rubrics).getParent().getParent().getParent())
                .findViewById(R.id.adView);
        AdSdkTest.finishPage(AdSdkTest.webView(AdSdkTest.loaded(ad)));
        assertTrue(AdSdkTest.page(AdSdkTest.webView(ad)).contains("/banner/brqbs.png"));
        assertEquals(View.VISIBLE, AdSdkTest.webView(ad).getVisibility());
    }

    @Test
    public void galleryShowsAnAdPageAfterFivePhotos() {
        // Six photos with ids 1 to 6 are opened at index 5, the sixth. That puts the pager past
        // the first five photos.
        ArrayList<ArticlePhoto> photos = new ArrayList<ArticlePhoto>();
        for (int i = 1; i <= 6; i++) {
            ArticlePhoto photo = new ArticlePhoto();
            photo.setId(i);
            photos.add(photo);
        }
        Intent intent = new Intent().putExtra(ArticleGalleryActivity.KEY_PHOTOS, photos)
                .putExtra(ArticleGalleryActivity.KEY_ARTICLE, new Article()).putExtra(ArticleGalleryActivity.KEY_SELECTED, 5);
        ArticleGalleryActivity gallery = Robolectric.buildActivity(ArticleGalleryActivity.class, intent).setup().get();
        List<RalteVioView> ads = new ArrayList<RalteVioView>();
        Screens.waitUntil(() -> {
            // The ad view may not be inflated right away, so the whole decor tree is searched on
            // every poll until some ad view turns up.
            ads.addAll(ads(gallery.getWindow().getDecorView()));
            return !ads.isEmpty();
        });
        RalteVioView ad = ads.get(0);
        Screens.waitUntil(() -> ad.getVisibility() == View.VISIBLE);
        AdSdkTest.finishPage(AdSdkTest.webView(AdSdkTest.loaded(ad)));
        AdSdkTest.draw(ad);
        assertTrue(AdSdkTest.page(AdSdkTest.webView(ad)).contains("/banner/brqbq.png"));
        // Once the ad has been drawn, the progress view beside it must be hidden.
        assertEquals(View.GONE, ((View) ad.getParent()).findViewById(R.id.progress).getVisibility());
        // The load hit reaches the stub server asynchronously, hence the wait rather than a direct
        // assert.
        Screens.waitUntil(() -> StubServers.ads.controlHits.contains("/control/load?p1=brqbq"));
    }

    @Test
    public void splashAdShowsFittedOpensItsLinkOnClickAndCloseGoesToRubricsOnce() {
        SplashFullScreenBannerActivity splashAd = Robolectric.buildActivity(SplashFullScreenBannerActivity.class).setup().get();
        RalteVioView ad = (RalteVioView) splashAd.findViewById(R.id.adView);
        Screens.waitUntil(() -> ad.getVisibility() == View.VISIBLE);
        AdSdkTest.finishPage(AdSdkTest.webView(AdSdkTest.loaded(ad)));
        AdSdkTest.draw(ad);
        assertTrue(AdSdkTest.page(AdSdkTest.webView(ad)).contains("/banner/bipkf.png"));
        int width = splashAd.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams size = AdSdkTest.webView(ad).getLayoutParams();
        // The height must be 800/600 of the width, within 2 pixels, and the width may not exceed
        // the screen. For example, a width of 600 must give a height near 800, so the ad is fitted
        // while keeping its ratio.
        assertEquals(size.width * 800 / 600, size.height, 2);
        assertTrue(size.width <= width);
        // A tap in the centre counts as an ad click. The started intent is a chooser, and the view
        // intent wrapped in its EXTRA_INTENT carries the click address.
        AdSdkTest.tap(ad, ad.getWidth() / 2, ad.getHeight() / 2);
        Intent chooser = shadowOf(splashAd).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://ads.raltevio.ru/click?p1=bipkf", view.getDataString());
        // A tap 5 pixels in from the top-right corner closes the ad. Exactly one rubrics start
        // must follow: the null check after it proves no second start was queued.
        AdSdkTest.tap(ad, ad.getWidth() - 5, 5);
        assertEquals(RubricsActivity.class.getName(), shadowOf(splashAd).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splashAd).getNextStartedActivity());
        assertTrue(splashAd.isFinishing());
    }

    /**
     * Collects every ad view in the tree depth-first. The children of an ad view are not searched,
     * and a leaf that is not an ad yields an empty list.
     */
    private static List<RalteVioView> ads(View view) {
        List<RalteVioView> out = new ArrayList<RalteVioView>();
        if (view instanceof RalteVioView) {
            out.add((RalteVioView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(ads(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
