/*
 * These Robolectric tests cover an article's comments screen, the comment form and the complaint
 * screen against stub portal and ad servers. comments opens the comments screen through the
 * article page's button and waits for the first page. form opens the comment form from a given
 * button and keeps the for-result intent in formCall, so the form's result can later be handed
 * back to the comments screen. send clicks send, waits for the form to finish with RESULT_OK and
 * returns the last POST the stub portal recorded. The tests cover paging and refresh, load errors,
 * guest and logged-in posting with avatars, field errors, retry and complaints.
 */
package ru.calririo.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.junit.Test;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.activity.DefaultAvatarsActivity;
import ru.calririo.activity.article.ArticleCommentsActivity;
import ru.calririo.activity.article.ComplainArticleCommentActivity;
import ru.calririo.activity.article.CreateArticleCommentActivity;
import ru.calririo.activity.user.LoginActivity;
import ru.calririo.adapters.ArticleCommentsAdapter;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleComment;
import ru.calririo.entity.ArticleType;
import ru.calririo.utils.SettingsUtils;
import stubs.server.PortalApi;
import stubs.server.StubServers;

/** J12 an article's comments, J13 comment or reply, J14 complain about a comment. */
public class ArticleCommentsTest extends ArticleScreens {

    /**
     * Holds the intent the comments screen used to start the form, so a test can pass it to
     * receiveResult and have the result matched to that request. It is set only by form, so it is
     * meaningful only after form has run in the same test.
     */
    private Intent formCall;

    /** The comments screen, opened with the article's comments button, with its first page loaded. */
    private static ArticleCommentsActivity comments(Article article) {
        // The screen is reached through the article details button rather than started directly,
        // so its intent carries whatever the details screen puts into it.
        Activity details = open(article);
        details.findViewById(R.id.btn_comments).performClick();
        ArticleCommentsActivity act = startNext(details, ArticleCommentsActivity.class);
        // The progress view going away marks the end of the first load, whether it succeeded or
        // failed; the error test relies on the failed case.
        Screens.waitUntil(() -> act.findViewById(R.id.progress).getVisibility() == View.GONE);
        return act;
    }

    private static ListView list(Activity act) {
        // The comments sit inside a pull-to-refresh wrapper, and the inner ListView is the one
        // that owns the adapter and the rows.
        return ((PullToRefreshListView) act.findViewById(R.id.content)).getRefreshableView();
    }

    private static ArticleCommentsAdapter rows(Activity act) {
        return (ArticleCommentsAdapter) list(act).getAdapter();
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private CreateArticleCommentActivity form(Activity from, View button) {
        button.performClick();
        // The form is started from a new Intent built from the recorded one. formCall keeps the
        // original for the later receiveResult.
        formCall = startedForResult(from, CreateArticleCommentActivity.class);
        return start(CreateArticleCommentActivity.class, new Intent(formCall));
    }

    private static Map<String, String> send(CreateArticleCommentActivity form) {
        form.findViewById(R.id.btn_send).performClick();
        // Sending is asynchronous, and the form finishing is the sign that the post went through.
        Screens.waitUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        return StubServers.portal.lastPost;
    }

    @Test
    public void commentsLoadByPagesRefreshAndOfferReplyAndComplaint() throws Exception {
        Article article = article(null);
        ArticleCommentsActivity act = comments(article);
        // The first page holds 20 comments.
        assertEquals(20, rows(act).getComments().size());
        ArticleComment first = rows(act).getItem(0);
        // The top row carries the highest number, equal to the article's comment count. The screen
        // also sets that number as its commentsQty result, so the caller can update its button.
        assertEquals(article.getCommentsQty(), first.getNumber());
        assertEquals(first.getNumber(), shadowOf(act).getResultIntent().getIntExtra("commentsQty", 0));
        assertEquals(first.getNumber() + ". " + first.getUsername(), Screens.texts(list(act).getChildAt(0)).get(0));

        // Scrolling to the last row makes the screen load further pages until it holds every
        // comment of the article.
        list(act).setSelection(list(act).getCount() - 1);
        Screens.waitUntil(() -> rows(act).getComments().size() == article.getCommentsQty());
        list(act).setSelection(0);
        Screens.waitUntil(() -> list(act).getFirstVisiblePosition() == 0);
        View pull = act.findViewById(R.id.content);
        long t = SystemClock.uptimeMillis();
        // The loop sends a pull gesture: a down at y=10, then moves at y=310 and y=610, followed
        // by an up at 610, a drag of 600 pixels from the top of the list. After the refresh the
        // screen holds just the first 20 comments again.
        for (int y = 10; y <= 610; y += 300) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 610, 0));
        Screens.waitUntil(() -> rows(act).getComments().size() == 20);

        // The complaint button puts the comment's id into the started intent. The reply button
        // opens the form already filled with the comment quoted as [quote=name]text[/quote]
        // followed by a newline.
        list(act).getChildAt(0).findViewById(R.id.btn_complain).performClick();
        assertEquals(first.getId(), shadowOf(act).getNextStartedActivity()
                .getIntExtra(ComplainArticleCommentActivity.KEY_COMMENT_ID, 0));
        CreateArticleCommentActivity reply = form(act, list(act).getChildAt(0).findViewById(R.id.btn_comment));
        assertEquals("[quote=" + first.getUsername() + "]" + first.getText() + "[/quote]\n",
                ((EditText) reply.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void commentsWithoutNetworkOrOfAnArticleTheServerLacksShowTheError() throws Exception {
        Article article = article(ArticleType.ARTICLE);
        // With the network off, loading fails with the loading error dialog and the
        // pull-to-refresh empty text. Id 999999 is one the stub server has no article for, so the
        // server's not-found message is shown instead.
        network(false);
        ArticleCommentsActivity offline = comments(article);
        assertEquals(offline.getString(R.string.error_loading), dialogText());
        assertEquals(offline.getString(R.string.error_emptyPullRefresh), ((TextView) offline.findViewById(R.id.empty)).getText());
        network(true);
        article.setId(999999);
        ArticleCommentsActivity act = comments(article);
        assertEquals("Статья не найдена", dialogText());
        assertEquals(act.getString(R.string.error_emptyPullRefresh), ((TextView) act.findViewById(R.id.empty)).getText());
    }

    @Test
    public void guestCommentsWithADefaultAvatarAndSeesItInTheList() throws Exception {
        ArticleCommentsActivity act = comments(article(ArticleType.GALLERY));
        CreateArticleCommentActivity create = form(act, act.findViewById(R.id.btn_addComment));
        // A guest sees the name field on the form.
        assertEquals(View.VISIBLE, create.findViewById(R.id.name).getVisibility());
        type(create, R.id.name, "Гостья");
        type(create, R.id.email, "guest@mail.example");
        type(create, R.id.text, "Отличные фото!");
        create.findViewById(R.id.btn_changeAvatar).performClick();
        Intent pick = startedForResult(create, DefaultAvatarsActivity.class);
        DefaultAvatarsActivity avatars = start(DefaultAvatarsActivity.class, new Intent(pick));
        GridView grid = (GridView) avatars.findViewById(R.id.avatars);
        // The avatar grid holds six entries. Clicking position 2 picks the third one, which is
        // sent as a link-type userpic whose source ends in 3.png.
        Screens.waitUntil(() -> grid.getCount() == 6);
        grid.performItemClick(null, 2, 2);
        // The avatar screen's result is handed back to the form by hand, since the test passes
        // results between these activities itself.
        shadowOf(create).receiveResult(pick, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());

        Map<String, String> post = send(create);
        assertEquals("Гостья", post.get("username"));
        assertEquals("guest@mail.example", post.get("email"));
        assertEquals("link", post.get("userpicType"));
        assertEquals("https://www.portal.example/img/avatar/3.png", post.get("userpicSrc"));
        // Posting as a guest also saves the typed name as the stored guest nickname.
        assertEquals("Гостья", SettingsUtils.getAnonimNickName(create));
        // Returning RESULT_OK to the comments screen makes it reload, after which the new comment
        // is the top row.
        shadowOf(act).receiveResult(formCall, Activity.RESULT_OK, null);
        Screens.waitUntil(() -> !rows(act).isEmpty() && "Отличные фото!".equals(rows(act).getItem(0).getText()));
    }

    @Test
    public void userLogsInFromTheFormAndRepliesWithAGalleryAvatar() throws Exception {
        ArticleCommentsActivity act = comments(article(null));
        CreateArticleCommentActivity create = form(act, list(act).getChildAt(0).findViewById(R.id.btn_comment));
        ((RadioButton) create.findViewById(R.id.authUser)).setChecked(true);
        Intent loginCall = startedForResult(create, LoginActivity.class);
        LoginActivity login = start(LoginActivity.class, loginCall);
        type(login, R.id.login, PortalApi.TEST_LOGIN);
        type(login, R.id.password, PortalApi.TEST_PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        Screens.waitUntil(login::isFinishing);
        // After a successful login, the option's label becomes the user's nickname and the guest
        // name field is hidden.
        shadowOf(create).receiveResult(loginCall, shadowOf(login).getResultCode(), null);
        assertEquals(PortalApi.TEST_NICKNAME, ((RadioButton) create.findViewById(R.id.authUser)).getText().toString());
        assertEquals(View.GONE, create.findViewById(R.id.name).getVisibility());

        create.findViewById(R.id.btn_changeAvatar).performClick();
        // The avatar dialog's gallery choice starts a pick activity. Its result here is a picture
        // file the test writes into the cache directory.
        clickDialog(R.id.btn_gallery);
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        File picked = picture(new File(create.getCacheDir(), "me.png"));
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Map<String, String> post = send(create);
        assertEquals(PortalApi.TEST_NICKNAME, post.get("username"));
        assertEquals(PortalApi.TEST_EMAIL, post.get("email"));
        // A gallery picture is sent as a file upload, and the user picture saved in settings must
        // equal the first upload the stub recorded.
        assertEquals("file", post.get("userpicType"));
        // The reply text still begins with the quote inserted when the form opened.
        assertTrue(post.get("text").startsWith("[quote="));
        assertEquals(StubServers.portal.lastPostUploads.get(0), SettingsUtils.getUserPic(create));
    }

    @Test
    public void commentWithoutTextShowsTheServerErrorAndOfflineSendOffersRetry() throws Exception {
        ArticleCommentsActivity act = comments(article(ArticleType.ARTICLE));
        CreateArticleCommentActivity create = form(act, act.findViewById(R.id.btn_addComment));
        type(create, R.id.name, "Гостья");
        // Sending with no text makes the server's message about the missing field appear in a
        // dialog, while the form stays open.
        create.findViewById(R.id.btn_send).performClick();
        Screens.waitUntil(() -> "Не заполнено поле «text»".equals(dialogText()));
        type(create, R.id.text, "Со второй попытки");
        // An offline send shows the send error. The dialog's action button resends once the
        // network is back, and the form finishing proves the second attempt succeeded.
        network(false);
        create.findViewById(R.id.btn_send).performClick();
        Screens.waitUntil(() -> create.getString(R.string.error_send).equals(dialogText()));
        network(true);
        clickDialog(R.id.btn_action);
        Screens.waitUntil(create::isFinishing);
        assertEquals("Со второй попытки", StubServers.portal.lastPost.get("text"));
    }

    @Test
    public void complaintAboutACommentReachesTheServer() throws Exception {
        ArticleCommentsActivity act = comments(article(null));
        int id = rows(act).getItem(0).getId();
        list(act).getChildAt(0).findViewById(R.id.btn_complain).performClick();
        ComplainArticleCommentActivity complain = startNext(act, ComplainArticleCommentActivity.class);
        // The same two-step check as the comment form: an empty complaint gets the server's field
        // error, then an offline send gets the retry dialog.
        complain.findViewById(R.id.btn_complain).performClick();
        Screens.waitUntil(() -> "Не заполнено поле «complaintText»".equals(dialogText()));
        clickDialog(R.id.btn_close);
        type(complain, R.id.comnplainText, "Спам");
        network(false);
        complain.findViewById(R.id.btn_complain).performClick();
        Screens.waitUntil(() -> complain.getString(R.string.error_send).equals(dialogText()));
        network(true);
        clickDialog(R.id.btn_action);
        Screens.waitUntil(() -> complain.getString(R.string.message_complain_send).equals(dialogText()));
        // The newest complaint the stub recorded is the last one in its list.
        PortalApi.Complaint last = StubServers.portal.complaints.get(StubServers.portal.complaints.size() - 1);
        assertEquals(id, last.id);
        assertEquals("Спам", last.text);
        // Closing the success dialog finishes the complaint screen.
        clickDialog(R.id.btn_close);
        assertTrue(complain.isFinishing());
    }
}
