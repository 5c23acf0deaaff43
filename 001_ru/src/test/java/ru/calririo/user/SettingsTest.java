/*
 * Tests the settings screens with Robolectric against stub servers: the greeting and logout, the
 * user's own profile, reordering and hiding rubrics, and connecting a social account. logIn()
 * authorizes through the API directly and saves the credentials, so a test starts signed in
 * without the login screen. mainScreen() runs the splash screen until it starts its next activity,
 * then builds the rubrics screen. opened() clicks a button, checks which activity was started and
 * builds it from that intent. profilePage() loads the profile page with the user's token to see
 * how the server treats that session.
 */
package ru.calririo.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.activity.SplashActivity;
import ru.calririo.activity.UserProfileDetailsActivity;
import ru.calririo.activity.rubrics.RubricsActivity;
import ru.calririo.activity.settings.SettingsActivity;
import ru.calririo.activity.settings.SettingsRubricatorActivity;
import ru.calririo.activity.settings.SettingsSocialActivity;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.UserProfile;
import ru.calririo.utils.SettingsUtils;
import stubs.server.PortalApi;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    /**
     * Saves through the application context, so every activity built afterwards sees these
     * credentials until something clears them.
     */
    private static UserProfile logIn() throws Exception {
        UserProfile profile = WomanApiUtil.authorizeUser(PortalApi.TEST_LOGIN, PortalApi.TEST_PASSWORD);
        SettingsUtils.saveAuthCredentials(RuntimeEnvironment.getApplication(), profile);
        return profile;
    }

    /** The profile page as the server answers a load with the user's token in the UserToken header. */
    private static String profilePage(UserProfile user) throws Exception {
        // The token goes in a UserToken request header, the same header the profile WebView is
        // expected to send.
        HttpURLConnection c = (HttpURLConnection) new URL(user.getUserprofileLink()).openConnection();
        c.setRequestProperty("UserToken", user.getUserToken());
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static ActivityController<RubricsActivity> mainScreen() {
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen starting its next screen shows that its startup is done; the intent is
        // only peeked, and the rubrics screen is built separately.
        Screens.waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(RubricsActivity.class).setup();
    }

    private static <T extends Activity> ActivityController<T> opened(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsFromTheSideMenuShowTheUserAndLogOutEndsTheSession() throws Exception {
        final UserProfile user = logIn();
        Activity settings = opened(mainScreen().get(), R.id.btn_settings, SettingsActivity.class).get();
        assertEquals("Здравствуйте, " + PortalApi.TEST_NICKNAME + "!", text(settings, R.id.hello_user));
        assertEquals("Мой профиль", text(settings, R.id.btn_profile));

        settings.findViewById(R.id.btn_logout).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.hello_user).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.btn_logout).getVisibility());
        assertEquals("Войти", text(settings, R.id.btn_profile));
        Screens.waitUntil(() -> !SettingsUtils.hasAuthCredentials(settings) && profilePage(user).contains("woman://autherror"));
    }

    @Test
    public void ownProfileOpensWithTheUsersToken() throws Exception {
        UserProfile user = logIn();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Activity profile = opened(settings, R.id.btn_profile, UserProfileDetailsActivity.class).get();
        WebView web = (WebView) profile.findViewById(R.id.webview);
        assertEquals(user.getUserprofileLink(), shadowOf(web).getLastLoadedUrl());
        // The token must travel as an extra HTTP header of the load, not inside the URL.
        assertEquals(user.getUserToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("UserToken"));
        assertTrue(profilePage(user).contains("Это ваш профиль"));
    }

    @Test
    public void reorderedAndHiddenRubricsShowInTheStripAndSurviveARestart() {
        ActivityController<RubricsActivity> main = mainScreen();
        Activity settings = opened(main.get(), R.id.btn_settings, SettingsActivity.class).get();
        // Pausing and stopping the main screen here lets restart and resume later act out the
        // return from settings.
        main.pause().stop();
        ActivityController<SettingsRubricatorActivity> rubricator =
                opened(settings, R.id.btn_rubricator, SettingsRubricatorActivity.class);
        DragSortListView list = (DragSortListView) rubricator.get().findViewById(R.id.list);
        // DragSortListView keeps its drop listener in a private field, read here by reflection, so
        // a drag is simulated by calling drop(from, to) directly.
        DragSortListView.DropListener drop = ReflectionHelpers.getField(list, "mDropListener");
        // Moves the rubric at position 0 to position 2; the click on position 5 then changes that
        // rubric's shown state, and the expected strip reflects both.
        drop.drop(0, 2);
        list.performItemClick(null, 5, list.getItemIdAtPosition(5));
        // Only pause is called on the rubricator before the main screen resumes, and the strip
        // must already show the new order then.
        rubricator.pause();

        main.restart().resume();
        List<String> expected = Arrays.asList("Главное", "Красота", "Гороскопы", "Мода", "Форум", "Конкурсы");
        assertEquals(expected, Screens.texts(main.get().findViewById(R.id.rubricator)));
        // A freshly built main screen must show the same strip, so the order outlives the running
        // activity.
        assertEquals(expected, Screens.texts(mainScreen().get().findViewById(R.id.rubricator)));
    }

    @Test
    public void rubricSettingsWithoutRubricsClose() {
        // With no rubrics loaded, the rubricator must finish during setup.
        assertTrue(Robolectric.buildActivity(SettingsRubricatorActivity.class).setup().get().isFinishing());
    }

    private static String vkLabel(ListView networks) {
        // Row 1 must be the VK provider; its status text reads either the sign-in or the sign-out
        // label.
        View row = networks.getAdapter().getView(1, null, networks);
        assertEquals("ВКонтакте", ((TextView) row.findViewById(R.id.providerText)).getText().toString());
        return ((TextView) row.findViewById(R.id.providerSignStatus)).getText().toString();
    }

    private static void signInVk(ListView networks, String callback) {
        networks.performItemClick(null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) dialog.findViewById(R.id.webview);
        // Feeds the OAuth redirect to the dialog's WebViewClient; the token is carried in the URL
        // fragment.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
    }

    @Test
    public void socialAccountConnectsAndDisconnects() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView networks = (ListView) opened(settings, R.id.btn_social, SettingsSocialActivity.class).get()
                .findViewById(R.id.socialNetworks);
        assertEquals("Войти", vkLabel(networks));
        // The fragment carries an access token, expires_in=0 and user_id=7; after it the row must
        // switch to the sign-out label.
        signInVk(networks, "https://oauth.vk.com/blank.html#access_token=vk-token&expires_in=0&user_id=7");
        assertEquals("Выйти", vkLabel(networks));
        // Clicking a connected row disconnects it without a dialog, so the label returns to
        // sign-in.
        networks.performItemClick(null, 1, 1);
        assertEquals("Войти", vkLabel(networks));
    }

    @Test
    public void socialSignInWithoutATokenOffersRetry() {
        ListView networks = (ListView) Robolectric.buildActivity(SettingsSocialActivity.class).setup().get()
                .findViewById(R.id.socialNetworks);
        // This fragment has no access_token, so sign-in must fail with an error dialog and the row
        // stays on sign-in.
        signInVk(networks, "https://oauth.vk.com/blank.html#expires_in=0");
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Не удалось войти"));
        assertEquals("Войти", vkLabel(networks));
    }
}
