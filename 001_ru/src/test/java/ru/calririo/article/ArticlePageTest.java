/*
 * These Robolectric tests cover screens that show portal pages in a web view: the article page, a
 * custom banner page, a registration form that asks for an image, and a profile page. Each test
 * loads a page, plays a link taken from it or a fixed URL, and then checks which activity started
 * or which dialog appeared. The image tests hand a picked or camera file back through
 * receiveResult and wait until the form loads a javascript:updateFile call. One of them also
 * checks through /proc that the camera file is closed afterwards, and another that a recreated
 * screen still accepts the shot.
 */
package ru.calririo.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.WomanApp;
import ru.calririo.activity.ShareActivity;
import ru.calririo.activity.UserProfileDetailsActivity;
import ru.calririo.activity.article.ArticleCommentsActivity;
import ru.calririo.activity.article.ArticleDetailsActivity;
import ru.calririo.activity.article.CustomArticleActivity;
import ru.calririo.activity.search.TagsActivity;
import ru.calririo.activity.user.RegisterActivity;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleTag;
import ru.calririo.entity.ArticleType;
import ru.calririo.utils.SettingsUtils;
import stubs.server.PortalApi;

/** J10 read an article, J35 custom/banner pages, J36 an image into a web form, J37 an expired session in a page. */
public class ArticlePageTest extends ArticleScreens {

    @Test
    public void articlePageLoadsWithHeadersAndItsButtonsAndLinksWork() throws Exception {
        Article article = article(ArticleType.ARTICLE);
        ArticleDetailsActivity act = open(article);
        ShadowActivity screen = shadowOf(act);
        assertEquals(article.getLink(), loaded(act));
        // Loading the article page must send an AuthorId extra HTTP header.
        assertTrue(shadowOf(web(act)).getLastAdditionalHttpHeaders().containsKey("AuthorId"));
        Button comments = (Button) act.findViewById(R.id.btn_comments);
        // The comments button starts out showing the article's comment count.
        assertEquals(String.valueOf(article.getCommentsQty()), comments.getText().toString());

        act.findViewById(R.id.btn_addFavorite).performClick();
        assertTrue(DBHelper.getInstance().isFavoriteContain(article));
        act.findViewById(R.id.btn_delFavorite).performClick();
        assertFalse(DBHelper.getInstance().isFavoriteContain(article));
        act.findViewById(R.id.btn_share).performClick();
        // Sharing passes getOriginalLink rather than getLink.
        assertEquals(article.getOriginalLink(), screen.getNextStartedActivity().getStringExtra(ShareActivity.KEY_SHARE_LINK));

        play(act, link(article.getLink(), "comments"));
        Intent shown = startedForResult(act, ArticleCommentsActivity.class);
        // A returned commentsQty of 42 replaces the count on the comments button.
        screen.receiveResult(shown, Activity.RESULT_OK, new Intent().putExtra("commentsQty", 42));
        assertEquals("42", comments.getText().toString());

        play(act, link(article.getLink(), "showTag"));
        ArticleTag tag = (ArticleTag) screen.getNextStartedActivity().getSerializableExtra(TagsActivity.KEY_TAG);
        // A tag link starts the tags screen with a tag that has a positive id and a non-blank
        // name.
        assertTrue(tag.getTagId() > 0 && !tag.getTagName().trim().isEmpty());
        play(act, link(article.getLink(), "showArticle"));
        Article next = (Article) screen.getNextStartedActivity().getSerializableExtra("article");
        // An article link starts another article with a different id and a known type, and opening
        // that article loads its own link.
        assertTrue(next.getId() != article.getId() && next.getType() != null);
        assertEquals(next.getLink(), loaded(open(next)));
    }

    @Test
    public void pageThatCannotReachItsHostOffersRetryAndCloses() throws Exception {
        ArticleDetailsActivity act = open(article(ArticleType.ARTICLE));
        // The error is fired on the web view client by hand, as a failed host lookup. The loading
        // error dialog appears, and closing it finishes the screen.
        shadowOf(web(act)).getWebViewClient().onReceivedError(web(act), WebViewClient.ERROR_HOST_LOOKUP, "", "");
        assertEquals(act.getString(R.string.error_loading), dialogText());
        clickDialog(R.id.btn_close);
        assertTrue(act.isFinishing());
    }

    @Test
    public void bannerLinkOpensTheCustomPageWithShareOnly() throws Exception {
        Article article = article(ArticleType.ARTICLE);
        ArticleDetailsActivity act = open(article);
        // A banner link opens the custom page at the article's original link, with the comments
        // and favorites buttons hidden and only share left.
        play(act, link(article.getLink(), "banner"));
        CustomArticleActivity custom = startNext(act, CustomArticleActivity.class);
        assertEquals(article.getOriginalLink(), loaded(custom));
        assertEquals(View.GONE, custom.findViewById(R.id.btn_comments).getVisibility());
        assertEquals(View.GONE, custom.findViewById(R.id.btn_addFavorite).getVisibility());
        custom.findViewById(R.id.btn_share).performClick();
        assertEquals(article.getOriginalLink(),
                shadowOf(custom).getNextStartedActivity().getStringExtra(ShareActivity.KEY_SHARE_LINK));

        // The custom screen can also be started by a view intent whose url parameter is
        // URI-encoded. It then loads the decoded address.
        Uri banner = Uri.parse("woman://banner?url=" + Uri.encode(article.getLink()));
        assertEquals(article.getLink(), loaded(start(CustomArticleActivity.class, new Intent(Intent.ACTION_VIEW, banner))));
    }

    @Test
    public void customPageWithoutUrlShowsErrorAndCloses() {
        // Started with no url at all, the custom page shows the loading error, and its action
        // button finishes it.
        CustomArticleActivity custom = start(CustomArticleActivity.class,
                new Intent(WomanApp.getInstance(), CustomArticleActivity.class));
        assertEquals(custom.getString(R.string.error_loading), dialogText());
        clickDialog(R.id.btn_action);
        assertTrue(custom.isFinishing());
    }

    @Test
    public void webFormGetsAnImageFromTheGalleryOrTheCamera() throws Exception {
        RegisterActivity form = start(RegisterActivity.class, new Intent(WomanApp.getInstance(), RegisterActivity.class));
        // The choose-image link is kept because it is played twice, first for the gallery and
        // later for the camera.
        String choose = link(loaded(form), "showChooseImageDialog");
        play(form, choose);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        // The gallery choice starts an ACTION_PICK activity, and the returned file reaches the
        // page as javascript:updateFile('…', 'avatar').
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = picture(new File(form.getCacheDir(), "picked.png"));
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Screens.waitUntil(() -> loaded(form).startsWith("javascript:updateFile('"));
        assertTrue(loaded(form).endsWith("', 'avatar')"));

        camera();
        // Resetting to about:blank makes sure the later wait sees a new updateFile call, not the
        // one left from the gallery run.
        web(form).loadUrl("about:blank");
        play(form, choose);
        clickDialog(R.id.btn_camera);
        Intent shot = shadowOf(form).getNextStartedActivityForResult().intent;
        // The camera intent names its output file in EXTRA_OUTPUT. The test writes a picture there
        // and then returns RESULT_OK with no data.
        File photo = picture(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(form).receiveResult(shot, Activity.RESULT_OK, null);
        Screens.waitUntil(() -> loaded(form).startsWith("javascript:updateFile('"));
        // Once the page has the image, no descriptor of this process may still point at the photo
        // file.
        assertEquals("photo still open", 0, openOn(photo));
    }

    /** How many of this process's file descriptors are open on the file (Linux /proc). */
    private static int openOn(File file) throws Exception {
        int open = 0;
        // Each entry in /proc/self/fd links to a file the process holds open. Comparing canonical
        // paths counts the entries that resolve to the given file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
                open++;
            }
        }
        return open;
    }

    @Test
    public void webFormGetsTheCameraImageAfterTheScreenWasRecreated() throws Exception {
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(WomanApp.getInstance(), RegisterActivity.class)).setup();
        camera();
        play(controller.get(), link(loaded(controller.get()), "showChooseImageDialog"));
        clickDialog(R.id.btn_camera);
        Intent shot = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        picture(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The activity is recreated after the camera was started but before its result arrives.
        // The new instance must still send the shot to its page.
        RegisterActivity form = controller.recreate().get();
        shadowOf(form).receiveResult(shot, Activity.RESULT_OK, null);
        Screens.waitUntil(() -> loaded(form).startsWith("javascript:updateFile('"));
        assertTrue(loaded(form).endsWith("', 'avatar')"));
    }

    @Test
    public void webFormReportsACameraShotThatCannotBeRead() throws Exception {
        RegisterActivity form = start(RegisterActivity.class, new Intent(WomanApp.getInstance(), RegisterActivity.class));
        camera();
        play(form, link(loaded(form), "showChooseImageDialog"));
        clickDialog(R.id.btn_camera);
        Intent shot = shadowOf(form).getNextStartedActivityForResult().intent;
        // Deleting the output file before returning RESULT_OK makes the shot unreadable, so the
        // form shows the attach-image error instead of updating the page.
        new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(form).receiveResult(shot, Activity.RESULT_OK, null);
        Screens.waitUntil(() -> dialogText() != null);
        assertEquals(form.getString(R.string.error_attachImage), dialogText());
    }

    @Test
    public void expiredSessionInsideAPageLogsOutAndCloses() throws Exception {
        WomanApp app = WomanApp.getInstance();
        // Credentials obtained from the stub portal are saved first, so there is a session to
        // expire and a profile link to open.
        SettingsUtils.saveAuthCredentials(app, WomanApiUtil.authorizeUser(PortalApi.TEST_LOGIN, PortalApi.TEST_PASSWORD));
        UserProfileDetailsActivity profile = start(UserProfileDetailsActivity.class,
                new Intent(app, UserProfileDetailsActivity.class).putExtra(UserProfileDetailsActivity.KEY_USER_PROFILE_LINK,
                        SettingsUtils.getUserProfileLink(app)));
        // Playing the autherror link clears the saved credentials and shows the expiry message.
        // Closing that dialog finishes the profile screen.
        play(profile, "woman://autherror");
        assertFalse(SettingsUtils.hasAuthCredentials(app));
        assertEquals(app.getString(R.string.error_authExpire), dialogText());
        clickDialog(R.id.btn_close);
        assertTrue(profile.isFinishing());
    }
}
