/*
 * Base class for the rubric screen tests. Servers start once per class, and app data loads before
 * each test. open() builds RubricsActivity through its full lifecycle and keeps it in activity,
 * which every instance helper reads, so a test must call open() or assign activity first. Click,
 * tab and scroll helpers end with idle(), which runs the main looper for 200 ms. loaded() also
 * waits for the pull-to-refresh list to stop refreshing. names() asks the API directly for the
 * expected values, which tests compare with what rows() reads back from the adapters. network()
 * hides the active network and later brings it back.
 */
package ru.calririo.rubrics;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.WomanApp;
import ru.calririo.activity.rubrics.RubricsActivity;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.Article;
import ru.calririo.entity.Rubric;
import ru.raltevio.android.RalteVioView;

/** The main screen as the splash leaves it: app params and rubrics loaded, then RubricsActivity. */
abstract class MainScreen {
    /**
     * Null until open() runs or a test builds the activity itself.
     */
    RubricsActivity activity;

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    @Before
    public void loadParamsAndRubrics() throws Exception {
        Screens.loadAppData();
    }

    RubricsActivity open() {
        activity = Robolectric.buildActivity(RubricsActivity.class).setup().get();
        return activity;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // Runs main-looper tasks that fall due within 200 ms; anything posted for later stays
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    TextView tabView(String name) {
        // The tab strip is the first child of the rubricator view; each strip child is cast to
        // TextView and matched by exact text, and a name that is not found fails with that name.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.rubricator)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (((TextView) strip.getChildAt(i)).getText().toString().equals(name)) {
                return (TextView) strip.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    void tab(String name) {
        tabView(name).performClick();
        idle();
    }

    Fragment content() {
        // Idles first so a pending fragment change has committed before content_frame is looked
        // up.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    PullToRefreshListView loaded() {
        Screens.waitUntil(() -> !((PullToRefreshListView) activity.findViewById(R.id.content)).isRefreshing());
        // The extra idle lets adapter updates posted after refreshing ends run before the list is
        // returned.
        idle();
        return (PullToRefreshListView) activity.findViewById(R.id.content);
    }

    /** The names the server lists for the rubric's first page (and its announcements). */
    static List<String> names(int rubricId, boolean announcements) throws Exception {
        Rubric r = new Rubric();
        r.setId(rubricId);
        List<String> out = new ArrayList<String>();
        // getRubricContent returns a pair with articles in first and announcements in second; only
        // one of them is read.
        for (Article a : announcements ? WomanApiUtil.getRubricContent(r).second : WomanApiUtil.getRubricContent(r).first) {
            out.add(a.getName());
        }
        return out;
    }

    /** The first text of every row, as scrolling through the list shows them; ad rows are left out. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView inflates every row, including those not on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (!(row instanceof RalteVioView)) {
                out.add(Screens.texts(row).get(0));
            }
        }
        return out;
    }

    PullToRefreshListView scrollToEnd(PullToRefreshListView ptr) {
        ListView list = ptr.getRefreshableView();
        // Selecting the last item brings the list end into view; the paging tests expect this to
        // load the next page, and loaded() waits for it.
        list.setSelection(list.getCount() - 1);
        idle();
        return loaded();
    }

    PullToRefreshListView pull(PullToRefreshListView ptr) {
        // Returns to the top so the drag is read as a pull, not as a scroll.
        ptr.getRefreshableView().setSelection(0);
        idle();
        long t = SystemClock.uptimeMillis();
        // Drag at x = 50: DOWN at 10, MOVE to 200 and 400, then UP at 400, each event 1 ms apart,
        // a 390 px pull in all.
        float[] ys = {10, 200, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 50, ys[i], 0));
        }
        return loaded();
    }

    /**
     * Holds the live network info while it is switched off, so that network(true) can restore it.
     */
    private NetworkInfo network;

    void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) WomanApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls must alternate and start with network(false): before that the saved value is null,
        // and a second network(false) would save null over it.
        network = on ? network : cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }
}
