/*
 * Robolectric tests that drive the forum screens against stub servers started once per class, and
 * check what each screen shows against what the same servers return through WomanApiUtil. Before
 * each test, storage is mounted, the MediaScanner provider is registered and the app data is
 * loaded, which fills the rubric tree that forum() searches. Static helpers start activities from
 * recorded intents, hand results back, and wait for progress views or dialogs. Expected lists are
 * fetched through separate Rubric requests, so the screens' paging is left alone. openForum sets
 * the screen and ptr fields that topicsLoaded reads, so it must run first.
 */
package ru.calririo.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import ru.calririo.MediaScanner;
import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.WomanApp;
import ru.calririo.activity.forum.ComplainForumMessageActivity;
import ru.calririo.activity.forum.CreateForumTopicActivity;
import ru.calririo.activity.forum.CreateForumTopicMessageActivity;
import ru.calririo.activity.forum.ForumMessageActivity;
import ru.calririo.activity.forum.ForumTopicActivity;
import ru.calririo.activity.forum.ImageViewActivity;
import ru.calririo.activity.forum.SeletecRubricActivity;
import ru.calririo.activity.rubrics.RubricsActivity;
import ru.calririo.activity.search.SearchActivity;
import ru.calririo.adapters.TopicMessagesAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.ForumSortOrder;
import ru.calririo.entity.ForumSortPeriod;
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.ForumTopicMessage;
import ru.calririo.entity.Rubric;
import ru.calririo.entity.RubricType;
import ru.calririo.utils.SettingsUtils;
import ru.calririo.views.HorizontalListView;
import ru.raltevio.android.RalteVioView;
import stubs.server.PortalApi;
import stubs.server.StubServers;

/**
 * The forum: J20 a rubric's topics, J21 a topic page by page, J22 a message found by search, J23 create a topic,
 * J24 an image full screen, J25 reply in a topic, J26 complain about a message.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * The tests need this topic's replies to end on page 3, between 21 and 30 at ten per page.
     * nextTappedAgain expects page 3 to end at the last reply, and aLongerTopicPage needs at least
     * 22 messages.
     */
    static final String LONG_TOPIC = "Как помириться после ссоры";

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    /**
     * Runs before each test. Image forms write their pictures to a mounted SD card, and the
     * MediaScanner provider answers MediaStore queries. loadAppData fills WomanApp's rubrics,
     * which forum() and the screens read.
     */
    @Before
    public void host() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Screens.loadAppData();
    }

    /**
     * Searches the rubric tree breadth first, using a list that grows as a queue. Subrubrics are
     * appended after the current level, so a top-level match is found before a nested one of the
     * same name. Throws AssertionError carrying the name when no FORUM rubric matches exactly.
     */
    static Rubric forum(String name) throws Exception {
        // Copies the app's list, so that appending subrubrics never changes WomanApp's own rubric
        // list.
        List<Rubric> todo = new ArrayList<Rubric>(WomanApp.getInstance().getRubrics());
        for (int i = 0; i < todo.size(); i++) {
            Rubric r = todo.get(i);
            if (r.getType() == RubricType.FORUM && r.getName().equals(name)) {
                return r;
            }
            if (r.hasSubRubrics()) {
                todo.addAll(r.getRubrics());
            }
        }
        throw new AssertionError(name);
    }

    /** A topics request of its own, so the rubric the screens hold keeps its paging. */
    static Rubric request(String name, ForumSortOrder order, ForumSortPeriod period) throws Exception {
        Rubric r = new Rubric();
        r.setId(forum(name).getId());
        r.setType(RubricType.FORUM);
        r.setSortOrder(order);
        r.setSortPeriod(period);
        r.setLoadStartTime(-1);
        return r;
    }

    /**
     * Pages newest first over all time until a topic with exactly this title appears. Throws
     * AssertionError with the title if no page has it.
     */
    static ForumTopic topic(String rubric, String title) throws Exception {
        Rubric r = request(rubric, ForumSortOrder.NEW, ForumSortPeriod.ALL);
        do {
            for (ForumTopic t : WomanApiUtil.getForumTopics(r)) {
                if (t.getTitle().equals(title)) {
                    return t;
                }
            }
        } while (r.hasMoreContent());
        throw new AssertionError(title);
    }

    /**
     * Authorizes the stub portal's test account through the API and stores the credentials. Forms
     * opened afterwards show TEST_NICKNAME as the author, and no guest fields.
     */
    static void logIn() throws Exception {
        SettingsUtils.saveAuthCredentials(WomanApp.getInstance(),
                WomanApiUtil.authorizeUser(PortalApi.TEST_LOGIN, PortalApi.TEST_PASSWORD));
    }

    /**
     * A null active network means offline for the app. Otherwise a connected Wi-Fi network is
     * reported.
     */
    static void network(boolean on) {
        shadowOf((ConnectivityManager) WomanApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Each call consumes one recorded start, so calls must follow the order in which the activity
     * started things. Explicit intents are matched by class name. Picker intents have no
     * component, so their action is compared instead, for example ACTION_PICK or
     * ACTION_IMAGE_CAPTURE.
     */
    static Intent started(Activity from, String what) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(what, intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        return intent;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(type, started(from, type.getName()));
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void handBack(Activity to, Intent request, Activity done) {
        // The result is read only after the form has finished. Passing the same request intent
        // lets the starter's onActivityResult match its request.
        assertTrue(done.isFinishing());
        shadowOf(to).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    static void waitLoaded(Activity screen) {
        // A screen counts as loaded once its progress view is GONE. This polls, so the view must
        // exist in the screen's layout.
        Screens.waitUntil(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /** Waits until the AsyncTasks started so far have run and their results are handed to the screens. */
    static void settle() throws Exception {
        // SERIAL_EXECUTOR runs its tasks one at a time in order. This empty task therefore
        // completes only after every AsyncTask queued on it before. Idling the main looper then
        // delivers the onPostExecute calls those tasks posted.
        FutureTask<Void> after = new FutureTask<Void>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity screen, int id) {
        // Waits for the progress view, so the click should start a load or leave progress hidden.
        screen.findViewById(id).performClick();
        waitLoaded(screen);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is showing or it has no errorText view. send() and the waits
        // can therefore poll it until an error appears.
        TextView text = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.errorText);
        return text == null ? null : text.getText().toString();
    }

    static void dialogAction() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_action).performClick();
    }

    /** The rows of a list as its adapter draws them, but the ads (the adapters' last view type). */
    static List<View> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With a single view type every row is kept. With several, only the last type is
            // treated as an ad and dropped. For example, with types 0 and 1, type 1 rows are
            // skipped. Each row is built fresh with a null convertView.
            if (adapter.getViewTypeCount() == 1 || adapter.getItemViewType(i) < adapter.getViewTypeCount() - 1) {
                rows.add(adapter.getView(i, null, list));
            }
        }
        return rows;
    }

    /**
     * Returns the index among the non-ad rows. This equals the adapter position only when no ad
     * row comes before it.
     */
    static int find(ListView list, String text) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (Screens.texts(rows.get(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text);
    }

    /**
     * Set by openForum and read by topicsLoaded and the topic-list tests.
     */
    private RubricsActivity screen;
    private PullToRefreshListView ptr;

    /**
     * Starts RubricsActivity without a rubric extra and presses the main button. It waits for the
     * sort bar to appear, which marks the forum list as inflated, and then for the first topics to
     * load.
     */
    private ListView openForum() {
        screen = start(RubricsActivity.class, new Intent(WomanApp.getInstance(), RubricsActivity.class));
        screen.findViewById(R.id.btn_main).performClick();
        Screens.waitUntil(() -> screen.findViewById(R.id.sortBy) != null);
        ptr = (PullToRefreshListView) screen.findViewById(R.id.content);
        topicsLoaded();
        return ptr.getRefreshableView();
    }

    private void topicsLoaded() {
        Screens.waitUntil(() -> {
            // Each poll advances the main looper clock by 10 ms, so delayed callbacks such as the
            // pull-to-refresh animation finish. Loading is done once the list is not refreshing
            // and the progress view is gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return !ptr.isRefreshing() && screen.findViewById(R.id.progress).getVisibility() == View.GONE;
        });
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<String>();
        for (View row : rows(list)) {
            out.add(text(row, R.id.name));
        }
        return out;
    }

    /**
     * Collects every page, then keeps at most max titles. With 35 topics on the server, max 20
     * gives the first 20, and max 99 gives all 35.
     */
    private static List<String> expected(ForumSortOrder order, ForumSortPeriod period, int max) throws Exception {
        Rubric r = request("Форум", order, period);
        List<String> out = new ArrayList<String>();
        do {
            for (ForumTopic t : WomanApiUtil.getForumTopics(r)) {
                out.add(t.getTitle());
            }
        } while (r.hasMoreContent());
        return out.subList(0, Math.min(max, out.size()));
    }

    @Test
    public void topicsNewestFirstWithAdsPagedOrByPopularity() throws Exception {
        ListView list = openForum();
        // The first load shows 20 topics, newest first.
        assertEquals(expected(ForumSortOrder.NEW, ForumSortPeriod.ALL, 20), titles(list));
        // Adapter position 5 is an ad view. titles() compares only the topic rows, because rows()
        // skips it.
        assertTrue(list.getAdapter().getView(5, null, list) instanceof RalteVioView);
        // Selecting the last item makes the list load the next page. The second check expects
        // every topic, up to 99.
        list.setSelection(list.getCount() - 1);
        Screens.waitUntil(() -> titles(list).size() > 20);
        topicsLoaded();
        assertEquals(expected(ForumSortOrder.NEW, ForumSortPeriod.ALL, 99), titles(list));

        screen.findViewById(R.id.btn_byPopular).performClick();
        topicsLoaded();
        // The period bar appears only after switching to popular sorting.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sortPeriod).getVisibility());
        screen.findViewById(R.id.btn_1day).performClick();
        topicsLoaded();
        List<String> day = expected(ForumSortOrder.POPULAR, ForumSortPeriod.DAY_1, 20);
        assertEquals(day, titles(list));
        // The first row of the one-day popular list must start the topic screen carrying that same
        // topic.
        rows(list).get(0).performClick();
        assertEquals(day.get(0), ((ForumTopic) started(screen, ForumTopicActivity.class.getName())
                .getSerializableExtra(ForumTopicActivity.KEY_TOPIC)).getTitle());
    }

    @Test
    public void offlineTopicsShowTheLoadingErrorThenAPullLoads() throws Exception {
        network(false);
        ListView list = openForum();
        // Offline, the empty view is shown along with the loading-error dialog.
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(screen.getString(R.string.error_loading), dialogText());
        network(true);
        long t = SystemClock.uptimeMillis();
        // Each pair is an action and a y coordinate, with x fixed at 50. The drag goes from y 10
        // to y 600, far enough to trigger a refresh, so isRefreshing must be true right after the
        // up event.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        }
        assertTrue(ptr.isRefreshing());
        topicsLoaded();
        assertEquals(expected(ForumSortOrder.NEW, ForumSortPeriod.ALL, 20), titles(list));
    }

    /**
     * Passes the topic as a serializable extra, then waits until the first page has loaded.
     */
    static ForumTopicActivity open(ForumTopic topic) {
        ForumTopicActivity page = start(ForumTopicActivity.class,
                new Intent(WomanApp.getInstance(), ForumTopicActivity.class).putExtra(ForumTopicActivity.KEY_TOPIC, topic));
        waitLoaded(page);
        return page;
    }

    static ListView list(Activity page) {
        return (ListView) page.findViewById(R.id.content);
    }

    /**
     * Builds text like "2: 11.-20." from the page button and the leading number of the first and
     * last message rows. Row 0 is skipped, because it holds the topic head with its title. Names
     * read "N. user", so split(" ")[0] gives "11.".
     */
    private static String pageShown(ForumTopicActivity page) {
        List<View> rows = rows(list(page));
        return text(page, R.id.btn_page) + ": " + text(rows.get(1), R.id.name).split(" ")[0] + "-"
                + text(rows.get(rows.size() - 1), R.id.name).split(" ")[0];
    }

    /**
     * Enters a page number in the page dialog and confirms it. The dialog must close after the
     * load.
     */
    private static void goToPage(ForumTopicActivity page, String input) {
        page.findViewById(R.id.btn_page).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.page)).setText(input);
        dialog.findViewById(R.id.btn_action).performClick();
        waitLoaded(page);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offlineATopicRetriesThenPagesAndTogglesFavorite() throws Exception {
        ForumTopic topic = topic("Отношения", LONG_TOPIC);
        // The first message belongs to the topic itself, so the numbered replies are one fewer.
        int replies = topic.getMessagesQty() - 1;
        // With 25 replies: (25+9)/10 = 3 pages, (24/10)*10+1 = 21, and the result is "3: 21.-25.".
        String last = (replies + 9) / 10 + ": " + ((replies - 1) / 10 * 10 + 1) + ".-" + replies + ".";
        network(false);
        ForumTopicActivity page = open(topic);
        assertEquals(View.VISIBLE, page.findViewById(R.id.emptyView).getVisibility());
        assertEquals(page.getString(R.string.error_loading), dialogText());
        network(true);
        click(page, R.id.btn_retry);
        assertEquals(LONG_TOPIC, text(rows(list(page)).get(0), R.id.title));
        assertEquals("Анна", text(rows(list(page)).get(0), R.id.name));
        assertEquals("1: 1.-10.", pageShown(page));
        // On page 1 there is no previous page, so that button is disabled.
        assertFalse(page.findViewById(R.id.btn_previous).isEnabled());
        click(page, R.id.btn_next);
        assertEquals("2: 11.-20.", pageShown(page));
        click(page, R.id.btn_last);
        assertEquals(last, pageShown(page));
        assertFalse(page.findViewById(R.id.btn_next).isEnabled());
        click(page, R.id.btn_first);
        assertEquals("1: 1.-10.", pageShown(page));
        // A page number past the end is expected to show the last page.
        goToPage(page, "99");
        assertEquals(last, pageShown(page));

        // Changing the period returns to page 1. The topic is given the same period, so the API
        // call returns the list the screen should show.
        click(page, R.id.btn_7days);
        assertEquals("1", text(page, R.id.btn_page));
        topic.setPeriod(ForumSortPeriod.DAYS_7);
        assertEquals(WomanApiUtil.getForumTopicMessages(topic).size(), rows(list(page)).size());

        // The favorite buttons write straight to the database, so the check needs no wait.
        page.findViewById(R.id.btn_addFavorite).performClick();
        assertTrue(DBHelper.getInstance().isFavoriteContain(topic));
        page.findViewById(R.id.btn_delFavorite).performClick();
        assertFalse(DBHelper.getInstance().isFavoriteContain(topic));
    }

    @Test
    public void nextTappedAgainWhileLoadingShowsOnlyTheLastPage() throws Exception {
        ForumTopic topic = topic("Отношения", LONG_TOPIC);
        int replies = topic.getMessagesQty() - 1;
        ForumTopicActivity page = open(topic);
        // Two taps in a row queue two loads. settle() runs both, and only page 3 must remain on
        // screen.
        page.findViewById(R.id.btn_next).performClick();
        page.findViewById(R.id.btn_next).performClick();
        settle();
        assertEquals("3: 21.-" + replies + ".", pageShown(page));
        // Page 3 holds replies − 20 messages plus the head row. With 25 replies that is 6 rows.
        assertEquals(replies - 19, rows(list(page)).size());
    }

    @Test
    public void aLongerTopicPageShowsItsLastMessages() throws Exception {
        ForumTopic topic = topic("Отношения", LONG_TOPIC);
        List<ForumTopicMessage> messages = new ArrayList<ForumTopicMessage>();
        for (int page = 1; page <= 3; page++) {
            topic.setCurrentPage(page);
            List<ForumTopicMessage> got = WomanApiUtil.getForumTopicMessages(topic);
            // The first element of every page after the first is not added, so the 22 kept
            // messages run on in sequence.
            messages.addAll(got.subList(page == 1 ? 0 : 1, got.size()));
        }
        TopicMessagesAdapter adapter = new TopicMessagesAdapter(Robolectric.setupActivity(Activity.class));
        adapter.addMessages(messages.subList(0, 22));
        ListView list = new ListView(WomanApp.getInstance());
        list.setAdapter(adapter);
        List<View> rows = rows(list);
        assertEquals(22, rows.size());
        // Row i is labelled "i.", so the twenty-second row reads "21." with that message's author.
        assertEquals("21. " + messages.get(21).getUsername(), text(rows.get(21), R.id.name));
    }

    @Test
    public void aTopicGoneShowsTheServersError() {
        // The stub server has no topic with this id, and the dialog must show the server's own
        // error text.
        ForumTopic gone = new ForumTopic();
        gone.setId(99999);
        open(gone);
        assertEquals("Тема не найдена", dialogText());
    }

    @Test
    public void aMessageImageOpensFullScreen() throws Exception {
        ForumTopicActivity page = open(topic("Отношения", LONG_TOPIC));
        HorizontalListView images = (HorizontalListView) rows(list(page)).get(0).findViewById(R.id.images);
        // The first row of this topic carries two images. The second one opens the full-screen
        // viewer.
        assertEquals(2, images.getChildCount());
        images.getChildAt(1).performClick();
        ImageViewActivity full = next(page, ImageViewActivity.class);
        ImageView photo = (ImageView) full.findViewById(R.id.photo);
        // The viewer switches the image to a MATRIX scale type once the picture is shown, so this
        // waits for that.
        Screens.waitUntil(() -> photo.getScaleType() == ImageView.ScaleType.MATRIX);
        full.findViewById(R.id.btn_back).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void aFoundMessageOpensOnItsPageAndLeadsToTopic() {
        // Searches messages for the keyword. The first hit opens the message screen, which must
        // list the matching text.
        SearchActivity search = start(SearchActivity.class, new Intent(WomanApp.getInstance(), SearchActivity.class)
                .putExtra(SearchActivity.KEY_KEYWORD, "терпение")
                .putExtra(SearchActivity.KEY_SEARCHBY, SearchActivity.SearchBy.MESSAGES));
        ListView found = ((PullToRefreshListView) search.findViewById(R.id.content)).getRefreshableView();
        Screens.waitUntil(() -> found.getCount() > 0);
        rows(found).get(0).performClick();
        ForumMessageActivity message = next(search, ForumMessageActivity.class);
        waitLoaded(message);
        find(list(message), "У нас было так же, помогло только терпение.");
        message.findViewById(R.id.btn_viewTopic).performClick();
        started(message, ForumTopicActivity.class.getName());
    }

    @Test
    public void offlineAFoundMessageShowsTheLoadingError() throws Exception {
        ForumTopic topic = topic("Отношения", LONG_TOPIC);
        // Takes the id of the third message on the first page, then opens that message while
        // offline.
        int id = WomanApiUtil.getForumTopicMessages(topic).get(2).getId();
        network(false);
        ForumMessageActivity message = start(ForumMessageActivity.class, new Intent(WomanApp.getInstance(), ForumMessageActivity.class)
                .putExtra(ForumMessageActivity.KEY_TOPIC, topic).putExtra(ForumMessageActivity.KEY_MESSAGE_ID, id));
        waitLoaded(message);
        assertEquals(message.getString(R.string.error_loading), dialogText());
    }

    /**
     * Opens the topic list of the named forum rubric and presses create. The result is a topic
     * form for that rubric.
     */
    private static CreateForumTopicActivity topicForm(String rubric) throws Exception {
        RubricsActivity screen = start(RubricsActivity.class, new Intent(WomanApp.getInstance(), RubricsActivity.class)
                .putExtra(RubricsActivity.KEY_RUBRIC, forum(rubric)));
        Screens.waitUntil(() -> screen.findViewById(R.id.content) != null);
        waitLoaded(screen);
        screen.findViewById(R.id.btn_create_topic).performClick();
        return next(screen, CreateForumTopicActivity.class);
    }

    private static void send(Activity form, int button) {
        form.findViewById(button).performClick();
        // Done once the form finishes, or once an error dialog shows.
        Screens.waitUntil(() -> form.isFinishing() || dialogText() != null);
    }

    private static void attachImage(Activity form, boolean camera) throws Exception {
        attachImage(form, camera, null);
    }

    /** Plays the gallery, or the camera, for the add-image button; the form's controller, if given, recreates it meanwhile. */
    private static void attachImage(Activity form, boolean camera, ActivityController<? extends Activity> rotate) throws Exception {
        // The camera feature flag decides what the button does. With it, a chooser dialog appears
        // whose camera button starts the capture. Without it, the gallery pick starts directly,
        // which started() checks as ACTION_PICK.
        shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
        form.findViewById(R.id.btn_addImage).performClick();
        if (camera) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        }
        Intent request = started(form, camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK);
        if (rotate != null) {
            // The request comes from the old instance, but the result and the files directory go
            // to the recreated one. This is the state the test checks survives.
            form = rotate.recreate().get();
        }
        // The camera writes to the uri the form placed in EXTRA_OUTPUT. A gallery pick instead
        // returns a file uri in the result data.
        Uri photo = camera ? (Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
                : Uri.fromFile(new File(form.getFilesDir(), "photo.png"));
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            // Writes only the first four bytes of the PNG signature, not a whole image.
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        shadowOf(form).receiveResult(request, Activity.RESULT_OK, camera ? null : new Intent().setData(photo));
    }

    private static void asGuest(Activity form) {
        // A guest cannot attach images, so choosing the anonymous mode hides the add-image button.
        form.findViewById(R.id.authAnonim).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.btn_addImage).getVisibility());
        type(form, R.id.name, "Гостья");
        type(form, R.id.email, "guest@portal.example");
    }

    @Test
    public void aGuestsTopicNeedsASubrubricThenHeadsItsList() throws Exception {
        CreateForumTopicActivity form = topicForm("Форум");
        // The top-level forum rubric shows no section name, and the server refuses the post until
        // a subsection is chosen.
        assertEquals("", text(form, R.id.rubric_name));
        asGuest(form);
        type(form, R.id.title, "Щи из квашеной капусты");
        type(form, R.id.text, "Как варить щи?");
        send(form, R.id.btn_send);
        assertEquals("Выберите раздел форума", dialogText());
        dialogAction();
        form.findViewById(R.id.btn_selectRubric).performClick();
        Intent request = started(form, SeletecRubricActivity.class.getName());
        SeletecRubricActivity select = start(SeletecRubricActivity.class, request);
        ListView rubrics = (ListView) select.findViewById(R.id.lv_rubrics);
        // Clicks "Дом и быт", then "Кухня", in the same list. The selection screen must finish
        // with "Кухня" as its result.
        for (String name : new String[] {"Дом и быт", "Кухня"}) {
            int i = find(rubrics, name);
            rubrics.performItemClick(rubrics.getAdapter().getView(i, null, rubrics), i, i);
        }
        handBack(form, request, select);
        assertEquals("Кухня", text(form, R.id.rubric_name));
        send(form, R.id.btn_send);
        assertTrue(form.isFinishing());
        assertEquals("Гостья", StubServers.portal.lastPost.get("username"));

        RubricsActivity kitchen = start(RubricsActivity.class, new Intent(WomanApp.getInstance(), RubricsActivity.class)
                .putExtra(RubricsActivity.KEY_RUBRIC, forum("Кухня")));
        Screens.waitUntil(() -> kitchen.findViewById(R.id.content) != null);
        waitLoaded(kitchen);
        // The guest's new topic must be first in the kitchen forum's list.
        assertEquals(0, find((ListView) kitchen.findViewById(android.R.id.list), "Щи из квашеной капусты"));
    }

    @Test
    public void aUsersTopicTakesFiveImagesAndOfflineARetry() throws Exception {
        logIn();
        CreateForumTopicActivity form = topicForm("Ремонт");
        assertEquals(PortalApi.TEST_NICKNAME, text(form, R.id.authUser));
        HorizontalListView images = (HorizontalListView) form.findViewById(R.id.images);
        // Four gallery pictures are attached here and one camera picture below, five in all, so
        // the next press must show the attach-limit dialog.
        for (int i = 0; i < 4; i++) {
            attachImage(form, false);
        }
        Thread.sleep(1000);
        attachImage(form, true);
        form.findViewById(R.id.btn_addImage).performClick();
        assertEquals(form.getString(R.string.error_forum_attach_limit), dialogText());
        dialogAction();
        // Deleting one picture leaves four, and that is what the server is expected to receive.
        images.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        assertEquals(4, images.getChildCount());
        type(form, R.id.title, "Плитка в ванной");
        type(form, R.id.text, "Какую плитку выбрать?");
        network(false);
        send(form, R.id.btn_send);
        assertEquals(form.getString(R.string.error_send), dialogText());
        network(true);
        // The network is back before the dialog's action is pressed. The action resends the post,
        // and the form closes on success.
        dialogAction();
        Screens.waitUntil(form::isFinishing);
        assertEquals(PortalApi.TEST_NICKNAME, StubServers.portal.lastPost.get("username"));
        List<ForumTopicMessage> page = WomanApiUtil.getForumTopicMessages(topic("Ремонт", "Плитка в ванной"));
        // The images of the topic's first message must match the uploads the stub portal recorded
        // for the last post.
        assertEquals(StubServers.portal.lastPostUploads, page.get(0).getPics());
        assertEquals(4, page.get(0).getPics().size());
    }

    private static int attached(Activity form) {
        // Counts through the adapter rather than child views, so items not yet laid out are still
        // counted.
        return ((HorizontalListView) form.findViewById(R.id.images)).getAdapter().getCount();
    }

    @Test
    public void imagesStayAttachedWhenAFormIsRecreatedWhileAPickerIsOpen() throws Exception {
        logIn();
        ActivityController<CreateForumTopicActivity> topic = Robolectric.buildActivity(CreateForumTopicActivity.class,
                new Intent(WomanApp.getInstance(), CreateForumTopicActivity.class)
                        .putExtra(CreateForumTopicActivity.KEY_RUBRIC, forum("Ремонт"))).setup();
        // The topic form is recreated while the gallery is open. Its one picture must still be
        // attached afterwards.
        attachImage(topic.get(), false, topic);
        assertEquals(1, attached(topic.get()));
        ActivityController<CreateForumTopicMessageActivity> reply = Robolectric.buildActivity(CreateForumTopicMessageActivity.class,
                new Intent(WomanApp.getInstance(), CreateForumTopicMessageActivity.class)
                        .putExtra(CreateForumTopicMessageActivity.KEY_ID, topic("Отношения", LONG_TOPIC).getId())).setup();
        attachImage(reply.get(), false);
        // The reply form already has one picture. It is recreated during the camera capture and
        // must end with two.
        attachImage(reply.get(), true, reply);
        assertEquals(2, attached(reply.get()));
    }

    private static ForumTopicActivity topicPage() throws Exception {
        return open(topic("Отношения", LONG_TOPIC));
    }

    private static View lastRow(Activity page) {
        // Waits first, because handing back a result makes the topic screen load again.
        waitLoaded(page);
        List<View> rows = rows(list(page));
        return rows.get(rows.size() - 1);
    }

    @Test
    public void aGuestQuoteReplyEndsTheTopic() throws Exception {
        int replies = topic("Отношения", LONG_TOPIC).getMessagesQty() - 1;
        ForumTopicActivity page = topicPage();
        View quoted = rows(list(page)).get(1);
        String quotedText = text(quoted, R.id.comment);
        // Replying to row 1 fills the form with quote markup around that message's text, naming
        // its author.
        quoted.findViewById(R.id.btn_comment).performClick();
        Intent request = started(page, CreateForumTopicMessageActivity.class.getName());
        CreateForumTopicMessageActivity form = start(CreateForumTopicMessageActivity.class, request);
        assertEquals("[quote=Мария]" + quotedText + "[/quote]\n", text(form, R.id.text));
        asGuest(form);
        type(form, R.id.text, text(form, R.id.text) + "Согласна!");
        send(form, R.id.btn_send);
        handBack(page, request, form);
        View reply = lastRow(page);
        // The new reply is numbered after the existing ones. The quote is shown as "author:"
        // followed by the quoted text.
        assertEquals(replies + 1 + ". Гостья", text(reply, R.id.name));
        assertEquals("Мария:\n" + quotedText + "\nСогласна!", text(reply, R.id.comment));
    }

    @Test
    public void anEmptyReplyIsRefusedThenAUserRepliesWithImage() throws Exception {
        logIn();
        ForumTopicActivity page = topicPage();
        page.findViewById(R.id.btn_addMessage).performClick();
        Intent request = started(page, CreateForumTopicMessageActivity.class.getName());
        CreateForumTopicMessageActivity form = start(CreateForumTopicMessageActivity.class, request);
        send(form, R.id.btn_send);
        // An empty reply is refused with the server's message naming the missing field.
        assertEquals("Не заполнено поле «text»", dialogText());
        dialogAction();
        attachImage(form, false);
        type(form, R.id.text, "Вот фото");
        send(form, R.id.btn_send);
        handBack(page, request, form);
        View reply = lastRow(page);
        assertTrue(text(reply, R.id.name).endsWith(". " + PortalApi.TEST_NICKNAME));
        assertEquals(1, ((HorizontalListView) reply.findViewById(R.id.images)).getChildCount());
    }

    @Test
    public void anEmptyComplaintIsRefusedAndAnOfflineOneRetried() throws Exception {
        int id = WomanApiUtil.getForumTopicMessages(topic("Отношения", LONG_TOPIC)).get(2).getId();
        ForumTopicActivity page = topicPage();
        // Assumes row 2 and API element 2 are the same message, whose id the recorded complaint
        // must carry.
        rows(list(page)).get(2).findViewById(R.id.btn_complain).performClick();
        ComplainForumMessageActivity complain = next(page, ComplainForumMessageActivity.class);
        send(complain, R.id.btn_complain);
        assertEquals("Не заполнено поле «complaintText»", dialogText());
        dialogAction();
        type(complain, R.id.comnplainText, "Спам");
        network(false);
        send(complain, R.id.btn_complain);
        assertEquals(complain.getString(R.string.error_send), dialogText());
        // With the network back, the dialog's action resends the complaint. The success dialog
        // must then appear, and closing it finishes the screen.
        network(true);
        dialogAction();
        Screens.waitUntil(() -> complain.getString(R.string.message_complain_send).equals(dialogText()));
        dialogAction();
        assertTrue(complain.isFinishing());
        PortalApi.Complaint last = StubServers.portal.complaints.get(StubServers.portal.complaints.size() - 1);
        // The stub portal records each complaint's kind, target id and text, and this checks the
        // last one recorded.
        assertEquals("message " + id + " Спам", last.kind + " " + last.id + " " + last.text);
    }

    @Test
    public void aComplaintSentAsTheScreenTurnsOpensNoDialogOnTheOldScreen() throws Exception {
        int id = WomanApiUtil.getForumTopicMessages(topic("Отношения", LONG_TOPIC)).get(2).getId();
        ActivityController<ComplainForumMessageActivity> complain = Robolectric.buildActivity(ComplainForumMessageActivity.class,
                new Intent(WomanApp.getInstance(), ComplainForumMessageActivity.class)
                        .putExtra(ComplainForumMessageActivity.KEY_MESSAGE_ID, id)).setup();
        type(complain.get(), R.id.comnplainText, "Спам");
        // The complaint is sent, and the screen is recreated before the send task's result is
        // delivered.
        complain.get().findViewById(R.id.btn_complain).performClick();
        complain.recreate();
        // After the task has run and its result has been delivered, no dialog may remain showing.
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
