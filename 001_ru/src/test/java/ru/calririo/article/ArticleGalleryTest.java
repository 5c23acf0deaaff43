/*
 * These Robolectric tests cover the article photo gallery and how the article page reaches it.
 * Each test loads an article page and waits until its web view has loaded the article link. It
 * then plays a gallery link from the page, or relies on the page starting the gallery itself. find
 * locates the deepest first view of a type, settle advances the main looper one second, and tap
 * sends a down/up pair at one point. The checks cover pager position and captions, the ad page,
 * overlay toggling, favorites, the comment count passed back, no repeated photo requests, and
 * retry offline.
 */
package ru.calririo.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.activity.article.ArticleCommentsActivity;
import ru.calririo.activity.article.ArticleDetailsActivity;
import ru.calririo.activity.article.ArticleGalleryActivity;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleType;
import ru.calririo.views.PinchImageView;
import ru.raltevio.android.RalteVioView;

/** J11 an article's photo gallery, opened from the article page (J10). */
public class ArticleGalleryTest extends ArticleScreens {

    /**
     * The search is depth-first with children tried before the view itself, so the first match in
     * the deepest branch wins. It returns null when nothing in the tree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    private static void settle() {
        // Advances the main looper's clock by one second, so messages posted with delays up to
        // that second get run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at (10,10) 50 ms apart form a tap. settle afterwards lets the resulting
        // click handling run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        settle();
    }

    private static ArticleDetailsActivity loaded(Article article) {
        ArticleDetailsActivity details = open(article);
        // The inherited loaded(Activity) returns what the web view last loaded. This overload
        // polls until that equals the article link.
        Screens.waitUntil(() -> article.getLink().equals(loaded(details)));
        return details;
    }

    @Test
    public void galleryOpensAtTheTappedPhotoShowsAnAdPageAndTogglesItsOverlay() throws Exception {
        Article article = article(ArticleType.GALLERY);
        ArticleDetailsActivity details = loaded(article);
        // The gallery article's page has seven gallery links. Playing the second opens the gallery
        // at index 1, captioned photo 2.
        List<String> photos = links(article.getLink(), "showImgInGallery");
        assertEquals(7, photos.size());
        play(details, photos.get(1));
        Intent shown = startedForResult(details, ArticleGalleryActivity.class);
        ArticleGalleryActivity gallery = start(ArticleGalleryActivity.class, shown);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        TextView description = (TextView) gallery.findViewById(R.id.description);
        View overlay = gallery.findViewById(R.id.content);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(article.getName() + ", фото 2", description.getText().toString());

        // Paging through indexes 2 to 5 reaches the ad page, where the caption overlay is hidden.
        // Index 6 is captioned photo 6, so the ad page is not counted in the photo numbering.
        for (int i = 2; i <= 5; i++) {
            pager.setCurrentItem(i);
            settle();
        }
        assertEquals(View.GONE, overlay.getVisibility());
        RalteVioView ad = find(pager, RalteVioView.class);
        Screens.waitUntil(() -> ad.getVisibility() == View.VISIBLE);
        pager.setCurrentItem(6);
        settle();
        assertEquals(article.getName() + ", фото 6", description.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Tapping the photo hides the overlay, and a second tap shows it again.
        tap(find(pager, PinchImageView.class));
        assertEquals(View.GONE, overlay.getVisibility());
        tap(find(pager, PinchImageView.class));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        gallery.findViewById(R.id.btn_addFavorite).performClick();
        assertTrue(DBHelper.getInstance().isFavoriteContain(article));
        gallery.findViewById(R.id.btn_comments).performClick();
        Intent comments = startedForResult(gallery, ArticleCommentsActivity.class);
        // A count returned from comments updates the gallery's button, and the gallery's own
        // result carries that count back to the article page.
        shadowOf(gallery).receiveResult(comments, Activity.RESULT_OK, new Intent().putExtra("commentsQty", 9));
        assertEquals("9", ((Button) gallery.findViewById(R.id.btn_comments)).getText().toString());
        shadowOf(details).receiveResult(shown, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals("9", ((Button) details.findViewById(R.id.btn_comments)).getText().toString());
    }

    @Test
    public void photoArticleWithoutPhotosAsksForThemOnce() throws Exception {
        Article article = article(ArticleType.ARTICLE);
        // The article is retyped as PHOTO. Every AsyncTask submission is then counted through an
        // overridden executor that still runs the task.
        article.setType(ArticleType.PHOTO);
        AtomicInteger tasks = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        loaded(article);
        int started = tasks.get();
        // After the count taken when the page loaded, another second of real time and looper time
        // must start no further task, so the photos are not requested again and again.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            settle();
        }
        assertEquals(started, tasks.get());
    }

    @Test
    public void photoArticleOpensItsGalleryAtOnce() throws Exception {
        ArticleDetailsActivity details = loaded(article(ArticleType.PHOTO));
        Intent gallery = startedForResult(details, ArticleGalleryActivity.class);
        // A photo-type article starts the gallery by itself, with its three photos in the intent.
        assertEquals(3, ((List<?>) gallery.getSerializableExtra(ArticleGalleryActivity.KEY_PHOTOS)).size());
    }

    @Test
    public void photoLinkWithoutNetworkOffersRetry() throws Exception {
        Article article = article(ArticleType.GALLERY);
        // The page still loads offline, but playing a photo link shows the loading error. The
        // dialog's action button, pressed after the network returns, starts the gallery.
        network(false);
        ArticleDetailsActivity details = loaded(article);
        play(details, link(article.getLink(), "showImgInGallery"));
        Screens.waitUntil(() -> details.getString(R.string.error_loading).equals(dialogText()));
        network(true);
        clickDialog(R.id.btn_action);
        startedForResult(details, ArticleGalleryActivity.class);
    }
}
