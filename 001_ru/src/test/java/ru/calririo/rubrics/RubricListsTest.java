/*
 * Tests of the rubric article lists: the main rubric's announcement carousel, ad rows, paging at
 * the list end, pull-to-refresh, API errors, offline paths and contest tabs. Expected names come
 * from MainScreen.names(), which asks the API directly, and are compared with rows() read from the
 * adapters. main() builds a rubric with id 1 so ArticleAnnouncementAdapter can be tested without
 * the activity's loading. Paging tests rely on scrollToEnd() and pull() ending in loaded(), so
 * counts are read only after loading has finished.
 */
package ru.calririo.rubrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.WomanApp;
import ru.calririo.activity.article.ArticleDetailsActivity;
import ru.calririo.activity.rubrics.RubricArticleListFragment;
import ru.calririo.activity.rubrics.RubricContestFragment;
import ru.calririo.adapters.ArticleAnnouncementAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.Article;
import ru.calririo.entity.Rubric;
import ru.calririo.views.HorizontalPager;
import ru.raltevio.android.RalteVioView;
import ru.calririo.views.PageControl;

@RunWith(RobolectricTestRunner.class)
public class RubricListsTest extends MainScreen {

    @Test
    public void announcementsPageAndEveryArticleIsListedThenTheNextPage() throws Exception {
        open();
        ListView list = loaded().getRefreshableView();
        // The first list child is the carousel row holding the pager and its dot indicator.
        View carousel = list.getChildAt(0);
        HorizontalPager pager = (HorizontalPager) carousel.findViewById(R.id.pager);
        List<String> announcements = names(1, true);
        // For n announcements the pager has n + 2 pages; the first announcement is at index 1, so
        // there is one extra page before the first and one after the last.
        assertEquals(announcements.size() + 2, pager.getChildCount());
        assertEquals(announcements.get(0), Screens.texts(pager.getChildAt(1)).get(0));
        // The third text on an announcement page is its comment-count label.
        assertTrue(Screens.texts(pager.getChildAt(1)).get(2).startsWith("Комментарии: "));

        PageControl dots = (PageControl) carousel.findViewById(R.id.indicator);
        // An UP 1 px from the right edge of the dots moves the pager to screen 2, the second
        // announcement, whose click opens that article.
        dots.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, dots.getWidth() - 1, 1, 0));
        assertEquals(2, pager.getCurrentScreen());
        pager.getChildAt(2).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(announcements.get(1), ((Article) details.getSerializableExtra("article")).getName());

        // Position 6 is an ad row, which rows() leaves out.
        assertTrue(list.getAdapter().getView(6, null, list) instanceof RalteVioView);
        List<String> rows = rows(list);
        // rows() also keeps the carousel's first text, so entry 0 is dropped before comparing with
        // the articles.
        assertEquals(names(1, false), rows.subList(1, rows.size()));
        // After the next page loads there are 40 article rows; the 1 taken off is the carousel
        // row.
        assertEquals(40, rows(scrollToEnd(loaded()).getRefreshableView()).size() - 1);
    }

    /** The main rubric, with paging of its own. */
    private static Rubric main() {
        Rubric main = new Rubric();
        main.setId(1);
        return main;
    }

    @Test
    public void withoutAnnouncementsTheBannerLeadsAndEveryArticleFollows() throws Exception {
        // With articles but no announcements, position 0 holds the banner instead of the carousel.
        ArticleAnnouncementAdapter adapter = new ArticleAnnouncementAdapter(open());
        adapter.addArticles(WomanApiUtil.getRubricContent(main()).first);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        assertTrue(adapter.getView(0, null, list) instanceof RalteVioView);
        assertEquals(names(1, false), rows(list));
    }

    @Test
    public void aRecycledAnnouncementRowShowsTheRefreshedAnnouncements() throws Exception {
        ArticleAnnouncementAdapter adapter = new ArticleAnnouncementAdapter(open());
        ArrayList<Article> announcements = WomanApiUtil.getRubricContent(main()).second;
        adapter.addAnnouncements(announcements);
        // The first row is kept so it can be passed back as convertView after the data changes.
        View row = adapter.getView(0, null, null);
        adapter.clear();
        // Two of the announcements, starting at index 1, replace the old set.
        adapter.addAnnouncements(new ArrayList<Article>(announcements.subList(1, 3)));
        HorizontalPager pager = (HorizontalPager) adapter.getView(0, row, null).findViewById(R.id.pager);
        // Reusing the old row must rebuild the pager: 2 announcements give 2 + 2 = 4 pages, with
        // the first new one at index 1.
        assertEquals(4, pager.getChildCount());
        assertEquals(announcements.get(1).getName(), Screens.texts(pager.getChildAt(1)).get(0));
    }

    @Test
    public void apiErrorEmptiesTheListAndShowsTheServerMessage() throws Exception {
        // Giving the first loaded rubric id 999 makes its request fail, so the list stays empty,
        // the empty view shows, and the dialog shows the server's message.
        WomanApp.getInstance().getRubrics().get(0).setId(999);
        open();
        ListView list = loaded().getRefreshableView();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("Рубрика не найдена", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.errorText)).getText().toString());
    }

    @Test
    public void articleListOpensAnArticlePagesOnAndPullReloadsTheFirstPage() throws Exception {
        open();
        tab("Мода");
        assertTrue(content() instanceof RubricArticleListFragment);
        PullToRefreshListView ptr = loaded();
        List<String> first = names(10, false);
        assertEquals(first, rows(ptr.getRefreshableView()));
        ptr.getRefreshableView().getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(first.get(0), ((Article) details.getSerializableExtra("article")).getName());

        // One more page brings the list to 34 rows; the pull then loads only the first page again.
        assertEquals(34, rows(scrollToEnd(ptr).getRefreshableView()).size());
        assertEquals(first, rows(pull(ptr).getRefreshableView()));
    }

    @Test
    public void withoutNetworkPullShowsTheStoredArticles() throws Exception {
        open();
        tab("Мода");
        // All pages are loaded online first, so that the offline pull has stored rows to show.
        List<String> stored = rows(scrollToEnd(loaded()).getRefreshableView());
        network(false);
        assertEquals(stored, rows(pull(loaded()).getRefreshableView()));
        // No dialog was shown, so the offline pull gave no error.
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void offlineListEndShowsTheStoredPageAgainInsteadOfTheNext() throws Exception {
        open();
        tab("Мода");
        PullToRefreshListView ptr = loaded();
        // With offline mode set, reaching the end does not add a page, and the list keeps only the
        // stored first page.
        WomanApp.getInstance().setOfflineMode(true);
        assertEquals(names(10, false), rows(scrollToEnd(ptr).getRefreshableView()));
    }

    @Test
    public void contestTabsSwitchBetweenNewContestsAndResults() throws Exception {
        open();
        tab("Конкурсы");
        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.contestTabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The contest rubric shows its tab group with "new contests" checked, and its list matches
        // rubric 301.
        assertEquals(R.id.btn_newContest, tabs.getCheckedRadioButtonId());
        assertEquals(names(301, false), rows(loaded().getRefreshableView()));
        // The results button swaps in a new RubricContestFragment that loads a different rubric
        // id.
        click(R.id.btn_resultContest);
        assertTrue(content() instanceof RubricContestFragment);
        assertEquals(names(13672249, false), rows(loaded().getRefreshableView()));
    }
}
