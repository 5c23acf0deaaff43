package ru.calririo.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.activity.settings.SettingsActivity;
import ru.calririo.activity.user.LoginActivity;
import ru.calririo.activity.user.RecoverActivity;
import ru.calririo.activity.user.RegisterActivity;
import ru.calririo.api.ServerApiUrls;
import ru.calririo.utils.SettingsUtils;
import stubs.server.PortalApi;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** The address of every connection the app opens. */
    private static final List<String> connections = new CopyOnWriteArrayList<String>();
    /**
     * The default selector found before this class replaced it; restoreProxySelector puts it back
     * once all tests have run.
     */
    private static ProxySelector proxySelector;

    @BeforeClass
    public static void servers() {
        Screens.startServers();
        proxySelector = ProxySelector.getDefault();
        // HttpURLConnection asks the default ProxySelector which proxy to use when it connects, so
        // this selector sees each address; it always answers NO_PROXY, so connections still go
        // straight to the stub servers.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Entries are never cleared, so the list holds the addresses from every test run
                // so far in this class; CopyOnWriteArrayList lets connection threads add while the
                // test thread reads.
                connections.add(uri.toString());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            // Failures are not recorded; only select() adds to the list.
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @AfterClass
    public static void restoreProxySelector() {
        ProxySelector.setDefault(proxySelector);
    }

    private static Activity started(Activity from, Class<? extends Activity> expected) {
        // Consumes the next recorded start; if nothing was started, getNextStartedActivity returns
        // null and the next line throws instead of failing the assert.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static Activity login(String login, String password) {
        final Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
        // Waits for either outcome: finishing means the login succeeded, a visible error panel
        // means it failed, and the caller checks which one happened.
        Screens.waitUntil(() -> screen.isFinishing() || screen.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static void assertError(Activity screen, String text) {
        assertEquals(text, ((TextView) screen.findViewById(R.id.errorText)).getText().toString());
        // Retry must bring the form back (main visible) and hide the error panel again.
        screen.findViewById(R.id.btn_retry).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.main).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void loginFromSettingsStoresTheProfileAndSettingsGreetsTheUser() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_profile).performClick();
        // Only checks that settings asks for LoginActivity; the login screen itself is built fresh
        // by login(), not from this intent.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        Activity screen = login(PortalApi.TEST_LOGIN, PortalApi.TEST_PASSWORD);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The login and password hash go in the request body, not in the address.
        assertTrue(connections.contains(ServerApiUrls.URL_WOMAN_API_AUTHORIZE_USER));
        // The stub profile's email is already stored when the login screen finishes, before
        // settings gets the result.
        assertEquals(PortalApi.TEST_EMAIL, SettingsUtils.getUserEmail(settings));
        // Delivers RESULT_OK to settings by hand; settings must then show the greeting, the
        // profile label and a visible logout button.
        shadowOf(settings).receiveResult(next, Activity.RESULT_OK, null);
        assertEquals("Здравствуйте, " + PortalApi.TEST_NICKNAME + "!",
                ((TextView) settings.findViewById(R.id.hello_user)).getText().toString());
        assertEquals("Мой профиль", ((TextView) settings.findViewById(R.id.btn_profile)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btn_logout).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Activity screen = login(PortalApi.TEST_LOGIN, "wrong");
        assertFalse(screen.isFinishing());
        assertError(screen, "Неверный логин или пароль");
        // A failed login must leave no credentials stored.
        assertFalse(SettingsUtils.hasAuthCredentials(screen));
    }

    @Test
    public void withoutNetworkLoginFails() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the screen shows its own generic failure text rather than a
        // server message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity screen = login(PortalApi.TEST_LOGIN, PortalApi.TEST_PASSWORD);
        assertError(screen, "Не удалось войти");
    }

    private static Activity register(Activity login) {
        login.findViewById(R.id.btn_register).performClick();
        Activity page = started(login, RegisterActivity.class);
        // The registration page must start by loading the register URL in its WebView.
        assertEquals(ServerApiUrls.URL_WOMAN_API_REGISTER,
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        return page;
    }

    private static void play(Activity page, String url) {
        WebView web = (WebView) page.findViewById(R.id.webview);
        // Hands the URL to the page's WebViewClient as if the WebView were navigating to it,
        // because Robolectric's WebView loads nothing itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** Posts the entry page's form as the page does and returns the woman:// link of the answer. */
    private static String submitEntryForm(String form) throws Exception {
        // Posts to the same register URL the page loads; the link is taken from the HTML answer
        // with a regex, and if none is found the whole page becomes the assertion message.
        HttpURLConnection c = (HttpURLConnection) new URL(ServerApiUrls.URL_WOMAN_API_REGISTER).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes Scanner return the whole body as one token.
        String html = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher link = Pattern.compile("href=\"(woman://reg_success[^\"]+)\"").matcher(html);
        assertTrue(html, link.find());
        return link.group(1);
    }

    @Test
    public void registrationCallbackLogsTheUserIn() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity page = register(login);
        // System.nanoTime gives each run a new login, so repeated runs against the same stub
        // server do not reuse one.
        String callback = submitEntryForm("nickname=Newbie&login=newbie" + System.nanoTime()
                + "&email=newbie%40portal.example&password=secret1");

        play(page, callback);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(SettingsUtils.hasAuthCredentials(page));
        assertEquals("Newbie", SettingsUtils.getNickName(page));
        // The page's own intent is passed as the request; after RESULT_OK the login screen must
        // finish with RESULT_OK as well.
        shadowOf(login).receiveResult(page.getIntent(), Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void unreadableRegistrationDataKeepsThePageOpen() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity page = register(login);
        // The userData is valid Base64 of text that is not user data, so decoding works but
        // reading it must fail; the page stays open and cancelled, and no credentials are saved.
        play(page, "woman://reg_success?userData=" + Base64.encodeToString("oops".getBytes(), Base64.NO_WRAP));
        assertFalse(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertFalse(SettingsUtils.hasAuthCredentials(page));
    }

    @Test
    public void lostPasswordOpensTheRecoveryPage() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_lostpassword).performClick();
        Activity page = started(login, RecoverActivity.class);
        assertEquals(ServerApiUrls.URL_WOMAN_API_RECOVER,
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
