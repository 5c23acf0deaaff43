package ru.calririo.article;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.calririo.MediaScanner;
import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.WomanApp;
import ru.calririo.activity.article.ArticleDetailsActivity;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleType;

/** Steps shared by the article job tests: server data through the app's API, screens, pages, dialogs, the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class ArticleScreens {

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    /** Loads params and rubrics as SplashActivity does, then the main feed's most commented article of the type (null: any). */
    static Article article(ArticleType type) throws Exception {
        Screens.loadAppData();
        Article best = null;
        for (Article a : WomanApiUtil.getRubricContent(WomanApp.getInstance().getRubrics().get(0)).first) {
            if ((type == null || a.getType() == type) && (best == null || a.getCommentsQty() > best.getCommentsQty())) {
                best = a;
            }
        }
        return best;
    }

    /** The article opened from a feed row (the row's activity stands in as a plain one). */
    static ArticleDetailsActivity open(Article article) {
        Activity host = Robolectric.setupActivity(Activity.class);
        while (shadowOf(host).getNextStartedActivity() != null || shadowOf(host).getNextStartedActivityForResult() != null) {
            continue;
        }
        ArticleDetailsActivity.showActivity(host, article);
        return startNext(host, ArticleDetailsActivity.class);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName(), type.getName().equals(next.getComponent().getClassName()));
        return start(type, next);
    }

    /** The screen of the type the activity opens for a result, skipping starts recorded before. */
    static Intent startedForResult(Activity activity, Class<?> type) {
        Intent[] found = new Intent[1];
        Screens.waitUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            found[0] = next != null && type.getName().equals(next.intent.getComponent().getClassName()) ? next.intent : null;
            return found[0] != null;
        });
        return found[0];
    }

    static WebView web(Activity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    static String loaded(Activity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /** What the page does when its link is followed. */
    static void play(Activity activity, String url) {
        assertTrue(shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), url));
        Screens.waitUntil(() -> true);
    }

    /** The woman:// links of a kind on the page the server serves at the url. */
    static List<String> links(String url, String kind) throws Exception {
        String html = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        Matcher m = Pattern.compile("href=\"(woman://" + kind + "[^\"]*)\"").matcher(html);
        List<String> out = new ArrayList<String>();
        while (m.find()) {
            out.add(m.group(1).replace("&amp;", "&"));
        }
        assertTrue(kind, !out.isEmpty());
        return out;
    }

    static String link(String url, String kind) throws Exception {
        return links(url, kind).get(0);
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.errorText);
        return text == null ? null : text.getText().toString();
    }

    static void clickDialog(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) WomanApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The host's part for pickers: an SD card, and a picture written where the gallery or camera would put it. */
    static File picture(File file) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** A camera, and the media store that turns its output file into a scanned uri (here the same file). */
    static void camera() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }
}
