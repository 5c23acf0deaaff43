/*
 * Covers signing into and out of social accounts from the settings screen. open reaches
 * SettingsSocialActivity through the settings social button and stores the screen and its list in
 * fields that tap, labels and the assertions read, so each test calls it first. tap clicks a list
 * position and idles the main looper. redirect hands a URL to the WebView client of the latest
 * dialog and idles again. Stored tokens are checked in the social_preferences SharedPreferences
 * file.
 */
package ru.calririo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.activity.settings.SettingsActivity;
import ru.calririo.activity.settings.SettingsSocialActivity;
import ru.calririo.social.common.SocialAuthDialog;

/** J34: connect and disconnect social accounts from the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSocialTest {

    /**
     * Set by open for the current test. tap and labels read list, and the tests read string
     * resources through screen.
     */
    private Activity screen;
    private ListView list;

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    @Test
    public void signsInThroughTheDialogStoresTheTokenAndSignsOut() {
        open();
        List<String> labels = labels();
        // Five rows before any token is stored, and each one offers sign-in.
        assertEquals(5, labels.size());
        for (String label : labels) {
            assertEquals(screen.getString(R.string.sm_logIn), label);
        }
        // Tapping an unsigned row opens an auth dialog; redirect then answers that latest dialog.
        tap(1);
        // The fragment carries the token, expires_in=0 and a user id, and the row label, the
        // stored token and the stored 0 expiry are then checked.
        redirect("https://oauth.vk.com/blank.html#access_token=vk-token&expires_in=0&user_id=5");
        assertEquals(screen.getString(R.string.sm_logOut), labels().get(1));
        assertEquals("vk-token", prefs().getString("vkontakte_access_token", null));
        assertEquals(0L, prefs().getLong("vkontakte_expire_in", -1));
        // A second tap on the signed-in row signs out directly, with no dialog, and the stored
        // token is removed.
        tap(1);
        assertEquals(screen.getString(R.string.sm_logIn), labels().get(1));
        assertNull(prefs().getString("vkontakte_access_token", null));
    }

    @Test
    public void redirectWithoutTokenOffersToRetryTheSignIn() {
        open();
        tap(0);
        Dialog first = ShadowDialog.getLatestDialog();
        // A success redirect with no access_token must bring up the cannot-login dialog instead of
        // signing in.
        redirect("fbconnect://success#expires_in=3600");
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.error_cantLogin), ((TextView) retry.findViewById(R.id.errorText)).getText().toString());
        // The dialog's action button retries: a new SocialAuthDialog, different from the first,
        // must be showing, and the row still offers sign-in.
        retry.findViewById(R.id.btn_action).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof SocialAuthDialog && again.isShowing());
        assertNotSame(first, again);
        assertEquals(screen.getString(R.string.sm_logIn), labels().get(0));
    }

    private void open() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_social).performClick();
        screen = Robolectric.buildActivity(SettingsSocialActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
        list = (ListView) screen.findViewById(R.id.socialNetworks);
    }

    /**
     * Idling the main looper runs work posted by the click, such as showing a dialog, before the
     * test reads anything.
     */
    private void tap(int position) {
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void redirect(String url) {
        WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        // The client must claim the URL by returning true, and the looper is idled so the app
        // handles the redirect before assertions.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds each row fresh from the adapter and takes its second text, which holds the sign-in or
     * sign-out label. Rows with fewer than two texts are skipped, so the result can be shorter
     * than the adapter.
     */
    private List<String> labels() {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = Screens.texts(list.getAdapter().getView(i, null, list));
            if (texts.size() > 1) {
                out.add(texts.get(1));
            }
        }
        return out;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("social_preferences", Context.MODE_PRIVATE);
    }
}
