/*
 * Drives the default-avatar picker with Robolectric against stub servers. One test follows the
 * whole path: the comment form starts the picker, the chosen grid item comes back as the result
 * intent's data, and that result is handed back to the form. The form is then filled and sent, and
 * the stub portal's last POST must carry the avatar as a link-type userpic. The other test removes
 * the active network so the picker shows its error dialog, then restores the network and retries.
 */
package ru.calririo.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.activity.DefaultAvatarsActivity;
import ru.calririo.activity.article.CreateArticleCommentActivity;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.Article;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AvatarsTest {

    /**
     * Runs once before the tests, so both tests share the same stub servers and any state they
     * keep, such as the portal's lastPost.
     */
    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    private static GridView avatars(Activity screen) {
        return (GridView) screen.findViewById(R.id.avatars);
    }

    @Test
    public void chosenDefaultAvatarIsSentWithTheComment() throws Exception {
        // Takes the first article of the first rubric from the stub API and passes its id and
        // entity type as the form's extras.
        Article article = WomanApiUtil.getRubricContent(WomanApiUtil.getRubrics().get(0)).first.get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateArticleCommentActivity.class)
                .putExtra(CreateArticleCommentActivity.KEY_ID, article.getId())
                .putExtra(CreateArticleCommentActivity.KEY_TYPE, article.getEntityType());
        final Activity form = Robolectric.buildActivity(CreateArticleCommentActivity.class, intent).setup().get();
        form.findViewById(R.id.btn_changeAvatar).performClick();
        // Robolectric only records started activities, so the picker is built by hand below from a
        // copy of this recorded intent.
        Intent request = shadowOf(form).getNextStartedActivity();
        assertEquals(DefaultAvatarsActivity.class.getName(), request.getComponent().getClassName());

        final Activity picker = Robolectric.buildActivity(DefaultAvatarsActivity.class, new Intent(request)).setup().get();
        // The grid is checked only once it holds exactly six avatars; reading it right after setup
        // could see an unfilled adapter.
        Screens.waitUntil(() -> avatars(picker).getCount() == 6);
        String chosen = (String) avatars(picker).getItemAtPosition(2);
        // Clicking position 2 must finish the picker with RESULT_OK and put that position's item
        // string in the result URI, as the next three asserts check.
        avatars(picker).performItemClick(null, 2, 2);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(chosen, shadowOf(picker).getResultIntent().getData().toString());

        // Results are not routed between hand-built activities, so the picker's result is
        // delivered to the form explicitly, together with the original request intent.
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ((EditText) form.findViewById(R.id.name)).setText("Гостья");
        ((EditText) form.findViewById(R.id.email)).setText("guest@portal.example");
        ((EditText) form.findViewById(R.id.text)).setText("Спасибо за статью");
        // Sending finishes the form, so waiting for it to finish means the post has reached the
        // stub portal and lastPost holds its fields.
        form.findViewById(R.id.btn_send).performClick();
        Screens.waitUntil(() -> form.isFinishing());
        assertEquals("link", StubServers.portal.lastPost.get("userpicType"));
        assertEquals(chosen, StubServers.portal.lastPost.get("userpicSrc"));
    }

    @Test
    public void withoutNetworkThePickerOffersRetry() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network info can be put back before the retry.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        final Activity picker = Robolectric.buildActivity(DefaultAvatarsActivity.class).setup().get();
        // Waits for the picker's error dialog instead of checking for it right after setup.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(dialog.getWindow().getDecorView())
                .contains("Не удалось загрузить данные. Проверьте подключение к интернету."));

        // Restores the saved network before pressing the dialog's retry button, so the retried
        // load can reach the stub server and fill the grid with six avatars.
        shadowOf(cm).setActiveNetworkInfo(online);
        dialog.findViewById(R.id.btn_action).performClick();
        Screens.waitUntil(() -> avatars(picker).getCount() == 6);
    }
}
