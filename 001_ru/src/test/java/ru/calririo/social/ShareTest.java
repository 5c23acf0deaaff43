/*
 * Covers sharing a link from an article page to six networks on the share screen, signing in there
 * when needed. For the whole class, a default ProxySelector records the scheme, host and path of
 * each URI it is asked to route, so tests can check which endpoints were contacted; afterwards the
 * earlier selector is put back. Before each test the recorded connections, the shares captured by
 * StubServers.social and Twitter.statuses are cleared. openFromArticle opens the share screen from
 * an article's share button, and the helpers rebuild a row from the adapter to read its checked
 * state, texts and done marker.
 */
package ru.calririo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.activity.ShareActivity;
import ru.calririo.activity.article.CustomArticleActivity;
import stubs.server.SocialApi;
import stubs.server.StubServers;
import winterwell.jtwitter.Twitter;

/** J15: share a link from an article to the social networks, signing in on the share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The link given to the article screen; the share parameters, the two signatures and the LINE
     * intent are all compared against it.
     */
    private static final String LINK = "http://www.portal.example/article/7.html";
    /**
     * Row positions in adapter order. The FB-to-LINE and FB-to-OK loops rely on these running from
     * 0 to 5.
     */
    private static final int FB = 0, VK = 1, MAILRU = 2, OK = 3, TWITTER = 4, LINE = 5;

    /** Scheme, host and path of every connection the app opens. */
    private static final List<String> connections = new CopyOnWriteArrayList<String>();
    /**
     * The selector that was in place when the class started, restored by restoreProxySelector.
     */
    private static ProxySelector proxySelector;

    private Activity share;
    private ListView list;

    @BeforeClass
    public static void servers() {
        Screens.startServers();
        proxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                connections.add(uri.getScheme() + "://" + uri.getHost() + uri.getPath());
                // Returning NO_PROXY leaves connections direct, so recording does not change where
                // requests go.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @AfterClass
    public static void restoreProxySelector() {
        ProxySelector.setDefault(proxySelector);
    }

    @Before
    public void clearRecords() {
        connections.clear();
        StubServers.social.shares.clear();
        Twitter.statuses.clear();
    }

    @Test
    public void signsInOnTheShareScreenAndSharesTheLinkToEveryNetwork() {
        // A stored token and secret make TWITTER count as signed in, so only the other rows are
        // answered with a redirect here.
        prefs().edit().putString("twitter_access_token", "tw").putString("twitter_access_token_secret", "tws")
                .putLong("twitter_expire_in", 0).commit();
        openFromArticle();
        // FB, VK and MAILRU return their tokens in the redirect fragment, while OK returns a code.
        // The token.do endpoint appears in the recorded connections, and the stored OK token is
        // new-token.
        tapAndRedirect(FB, "fbconnect://success#access_token=fb-token&expires_in=3600");
        tapAndRedirect(VK, "https://oauth.vk.com/blank.html#access_token=vk-token&expires_in=0&user_id=5");
        tapAndRedirect(MAILRU, "http://connect.mail.ru/oauth/success.html#access_token=mr-token"
                + "&refresh_token=mr-refresh&x_mailru_vid=42&expires_in=86400");
        tapAndRedirect(OK, "odnoklassnikiconnect://success?code=ok-code");
        // The OK row becomes checked only after that later exchange, so the test waits for it
        // instead of asserting at once.
        Screens.waitUntil(() -> checked(OK));
        tap(TWITTER);
        // LINE needs no sign-in; one tap checks it, and its share is an ACTION_VIEW intent checked
        // at the end.
        tap(LINE);
        for (int i = FB; i <= LINE; i++) {
            assertTrue(checked(i));
        }
        assertEquals("fb-token", prefs().getString("facebook_access_token", null));
        assertEquals(0L, prefs().getLong("vkontakte_expire_in", -1));
        assertEquals("42", prefs().getString("mailru_userid", null));
        assertEquals("new-token", prefs().getString("odnoklassniki_access_token", null));

        share.findViewById(R.id.btn_share).performClick();
        // Pressing back while sharing runs shows the exit-in-progress dialog. Closing that dialog
        // keeps the screen open, and sharing goes on until the LINE row shows done.
        share.findViewById(R.id.btn_back).performClick();
        assertEquals(share.getString(R.string.share_exitInProgress), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        Screens.waitUntil(() -> row(LINE).findViewById(R.id.done).getVisibility() == View.VISIBLE);
        for (int i = FB; i <= LINE; i++) {
            assertEquals(View.VISIBLE, row(i).findViewById(R.id.done).getVisibility());
        }
        assertFalse(share.isFinishing());

        // Four requests reach the captured shares. TWITTER is checked through Twitter.statuses and
        // LINE through the started intent.
        assertEquals(4, StubServers.social.shares.size());
        SocialApi.Share fb = shareAt("/me/feed");
        assertEquals("graph.facebook.com", fb.host);
        assertEquals(LINK, fb.params.get("link"));
        assertEquals("fb-token", fb.params.get("access_token"));
        SocialApi.Share vk = shareAt("/method/wall.post");
        assertEquals(LINK, vk.params.get("attachments"));
        assertEquals("vk-token", vk.params.get("access_token"));
        SocialApi.Share mr = shareAt("/platform/api");
        assertEquals("mr-token", mr.params.get("session_key"));
        // The MAILRU signature is the MD5 of the user id, then the request pairs as name=value in
        // alphabetical order, then the app key, all joined with no separators.
        assertEquals(md5("42app_id=YOUR_MAILRU_APP_IDmethod=stream.sharesession_key=mr-tokenurl=" + LINK
                + "YOUR_MAILRU_APP_KEY"), mr.params.get("sig"));
        SocialApi.Share ok = shareAt("/api/share/addLink");
        assertEquals("new-token", ok.params.get("access_token"));
        // The OK signature is the MD5 of the sorted pairs followed by the MD5 of the access token
        // joined to the secret key.
        assertEquals(md5("application_key=YOUR_APP_PUBLIC_KEYlinkUrl=" + LINK + md5("new-tokenYOUR_APP_SECRET_KEY")),
                ok.params.get("sig"));
        assertEquals(Arrays.asList(LINK), Twitter.statuses);
        // containsAll only requires these three endpoints to be among those recorded; other
        // connections may be recorded too.
        assertTrue(connections.containsAll(Arrays.asList("https://api.odnoklassniki.ru/oauth/token.do",
                "https://api.odnoklassniki.ru/api/share/addLink", "https://www.appsmail.ru/platform/api")));
        Intent line = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        assertEquals("http://line.me/R/msg/text/?" + LINK, line.getDataString());
    }

    @Test
    public void rejectedTokensAreClearedAndExpiredOnesRefreshedBeforeTheShareIsRetried() {
        // One hour ahead of now. FB and MAILRU get this expiry, while VK and OK get 0.
        long later = System.currentTimeMillis() + 3600000;
        prefs().edit().putString("facebook_access_token", "invalid").putLong("facebook_expire_in", later)
                .putString("vkontakte_access_token", "invalid").putLong("vkontakte_expire_in", 0)
                .putString("mailru_access_token", "expired").putString("mailru_refresh_token", "mr-refresh")
                .putString("mailru_userid", "42").putLong("mailru_expire_in", later)
                .putString("odnoklassniki_access_token", "expired").putString("odnoklassniki_refresh_token", "ok-refresh")
                .putLong("odnoklassniki_expire_in", 0).commit();
        openFromArticle();
        // Each of the four rows already has a stored token and is tapped without a redirect.
        for (int i = FB; i <= OK; i++) {
            tap(i);
        }
        share.findViewById(R.id.btn_share).performClick();
        Screens.waitUntil(() -> row(OK).findViewById(R.id.done).getVisibility() == View.VISIBLE);
        String error = share.getString(R.string.error_share);
        // A failed row shows its network name followed by the share error text. FB and VK fail
        // this way and their tokens are cleared.
        assertEquals(Arrays.asList("Facebook", error), texts(FB));
        assertEquals(Arrays.asList(share.getString(R.string.sm_vk), error), texts(VK));
        assertEquals(View.VISIBLE, row(MAILRU).findViewById(R.id.done).getVisibility());
        assertNull(prefs().getString("facebook_access_token", null));
        assertNull(prefs().getString("vkontakte_access_token", null));
        // MAILRU and OK end with the refreshed token, and the MAILRU user id is replaced by the
        // server's value.
        assertEquals("new-token", prefs().getString("mailru_access_token", null));
        assertEquals("1000", prefs().getString("mailru_userid", null));
        assertEquals("new-token", prefs().getString("odnoklassniki_access_token", null));
        // The last captured share carries new-token, so the retried share used the refreshed
        // token.
        assertEquals("new-token", StubServers.social.shares.get(StubServers.social.shares.size() - 1).params.get("access_token"));
    }

    @Test
    public void sharingWithNoNetworkCheckedAsksToChooseOne() {
        openFromArticle();
        share.findViewById(R.id.btn_share).performClick();
        // Sharing with no row checked must show the choose-a-network dialog and send nothing.
        assertEquals(share.getString(R.string.share_socialNetworks_notSelected), dialogText());
        assertTrue(StubServers.social.shares.isEmpty());
    }

    @Test
    public void cancelledOrFailedSignInLeavesTheRowUnchecked() {
        openFromArticle();
        // A redirect with error_reason and no token leaves FB unchecked.
        tapAndRedirect(FB, "fbconnect://success?error_reason=user_denied");
        assertFalse(checked(FB));
        tap(TWITTER);
        // TWITTER has no stored token here, so its sign-in fails and the cannot-login dialog
        // appears after the tap; the test polls until it does.
        Screens.waitUntil(() -> share.getString(R.string.error_cantLogin).equals(dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        assertFalse(checked(TWITTER));
        assertNull(prefs().getString("twitter_access_token", null));
    }

    private void openFromArticle() {
        // The URL reaches the article screen through the KEY_URL extra; its share button then
        // starts the share screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomArticleActivity.class).putExtra("KEY_URL", LINK);
        Activity article = Robolectric.buildActivity(CustomArticleActivity.class, intent).setup().get();
        article.findViewById(R.id.btn_share).performClick();
        share = Robolectric.buildActivity(ShareActivity.class, shadowOf(article).getNextStartedActivity()).setup().get();
        list = (ListView) share.findViewById(R.id.socialNetworks);
    }

    private void tap(int position) {
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapAndRedirect(int position, String url) {
        tap(position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = (WebView) dialog.findViewById(R.id.webview);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        // A new view from the adapter reflects the current row state without depending on which
        // views the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private boolean checked(int position) {
        return ((CheckedTextView) row(position).findViewById(R.id.text)).isChecked();
    }

    private List<String> texts(int position) {
        return Screens.texts(row(position));
    }

    /**
     * Returns the errorText of the latest dialog only while that dialog is showing, and null
     * otherwise. waitUntil polls it before any dialog exists, so it must not throw on null.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.errorText);
        return dialog != null && dialog.isShowing() && text != null ? text.getText().toString() : null;
    }

    /**
     * Returns the first captured share at that path. If none matches it fails the test with the
     * path in the message.
     */
    private static SocialApi.Share shareAt(String path) {
        for (SocialApi.Share s : StubServers.social.shares) {
            if (s.path.equals(path)) {
                return s;
            }
        }
        throw new AssertionError("no share to " + path);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("social_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Formats the digest as 32 lowercase hex digits. The %032x pattern restores the leading zeros
     * that BigInteger drops.
     */
    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
