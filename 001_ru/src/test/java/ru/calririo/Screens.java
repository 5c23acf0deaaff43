package ru.calririo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.calririo.api.WomanApiUtil;
import stubs.server.StubServers;

/** Test helpers: the servers in-process, waiting for AsyncTasks, and the texts a screen shows. */
public final class Screens {

    private Screens() {
    }

    public static void startServers() {
        try {
            StubServers.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Loads the app params and rubrics from the server into WomanApp, as SplashActivity does. */
    public static void loadAppData() throws Exception {
        WomanApp.getInstance().setAppParams(WomanApiUtil.getAppParams());
        WomanApp.getInstance().setRubrics(WomanApiUtil.getRubrics());
    }

    /** Runs the main looper until the condition holds (background AsyncTasks post their results there). */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
