/*
 * Robolectric test that boots the app from SplashActivity and follows each started activity
 * through its intent until a RubricsActivity appears. It waits for that activity's content to stop
 * refreshing, then prints the texts on screen and writes a PNG of the window. run is the shared
 * driver: on each pass until its condition holds, it reports finished page loads for WebViews,
 * draws a frame, advances the main looper by 100 ms and sleeps briefly. It fails after 60 seconds
 * of wall-clock time. StartTest reuses these static helpers.
 */
package ru.calririo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.calririo.activity.SplashActivity;
import ru.calririo.activity.rubrics.RubricsActivity;

/** Starts the app as the host would: the launcher activity, then each activity it starts, up to the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * The set of pages already reported finished. It is static, so it spans every run call in the
     * test process, and a page object already in it is not reported again.
     */
    private static final Set<ShadowWebView.LoadDataWithBaseURL> PAGES = new HashSet<ShadowWebView.LoadDataWithBaseURL>();

    @Test
    public void start() throws Exception {
        // The in-process servers must be up before the app's first request during start-up.
        Screens.startServers();
        Activity main = mainScreen();
        View screen = main.getWindow().getDecorView();
        printTexts(screen);
        File file = new File("target", "screen.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG compression is lossless, so the quality argument of 100 has no effect on the output.
        frame(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /** The device (an emulator with its storage mounted) launches the launcher activity. */
    public static Activity splash() {
        // The product name and mounted external storage are set before the activity is created, so
        // SplashActivity sees them from its first lifecycle call.
        ShadowBuild.setProduct("sdk_phone");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Launches SplashActivity and each activity started after it, until RubricsActivity shows its rubric's content. */
    public static Activity mainScreen() throws Exception {
        Activity activity = splash();
        // Each hop waits for the current activity to start another. An activity that starts none
        // makes run fail with an AssertionError that names it.
        while (!(activity instanceof RubricsActivity)) {
            activity = next(activity);
        }
        final Activity main = activity;
        run(main, new Callable<Boolean>() {
            public Boolean call() {
                View content = main.findViewById(R.id.content);
                // The content view is cast to PullToRefreshBase. The wait ends once it exists and
                // is no longer refreshing.
                return content != null && !((PullToRefreshBase<?>) content).isRefreshing();
            }
        });
        return main;
    }

    /** Waits until the activity starts another, then launches that one. */
    public static Activity next(final Activity activity) throws Exception {
        run(activity, new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so getNextStartedActivity below still returns it.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The class comes from the intent's component. Passing the intent lets the new activity
        // read its extras, and setup runs it through create, start and resume.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the device under the activity until the condition holds: clock and main looper, page loads, screen frames. */
    public static void run(Activity activity, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not looper time, because the loop also sleeps and waits
        // on real threads.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app stopped at " + activity.getClass().getSimpleName());
            }
            View screen = activity.getWindow().getDecorView();
            // Pages are finished and a frame drawn before the looper runs, so work posted by page
            // callbacks or drawing runs in the same pass.
            finishPages(screen);
            frame(screen);
            // Moves the main looper's clock 100 ms forward and runs the tasks that become due, so
            // timers and delayed posts progress. The short sleep then gives background threads
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Prints the texts of the shown TextViews that lie on the screen. */
    private static void printTexts(View view) {
        // Prints only TextViews that are shown, at least partly on screen and non-empty. Any other
        // view group is searched through its children.
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void finishPages(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
            // Shadow WebViews never finish a load on their own, so onPageFinished is called once
            // per new page, with its base URL.
            if (page != null && PAGES.add(page)) {
                shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPages(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static Bitmap frame(View screen) {
        // The max(…, 1) keeps the bitmap at least 1x1, because createBitmap throws on a zero size
        // before the first layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }
}
