/*
 * Drives the search screen through its three result kinds: articles, forum messages and forum
 * topics, chosen with radio buttons. open builds the screen from an intent and waits until its
 * progress view hides. started pops the next activity the given screen launched and asserts its
 * class, so each check of where a click leads pairs one performClick with one started call. The
 * tests cover entering from the side menu, entering for topics through
 * SearchActivity.showActivity, an empty keyword whose server error shows in a dialog, and a
 * missing network that shows the loading error.
 */
package ru.calririo.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.WomanApp;
import ru.calririo.activity.article.ArticleDetailsActivity;
import ru.calririo.activity.forum.ForumMessageActivity;
import ru.calririo.activity.forum.ForumTopicActivity;
import ru.calririo.activity.rubrics.RubricsActivity;
import ru.calririo.activity.search.SearchActivity;
import ru.calririo.adapters.ArticleAdapter;
import ru.calririo.entity.Article;
import ru.calririo.entity.ForumTopic;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    @Before
    public void appData() throws Exception {
        Screens.loadAppData();
    }

    /**
     * Builds the screen to resumed and then waits for the progress view to be GONE, so lists and
     * dialogs are read only after the first load has ended.
     */
    private static SearchActivity open(Intent intent) {
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        Screens.waitUntil(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        return search;
    }

    /**
     * getNextStartedActivity removes the intent it returns. A second call after a single click
     * therefore reads another intent or null, and null ends in a NullPointerException at
     * getComponent.
     */
    private static Intent started(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void sideMenuSearchListsArticlesPagesAndOpensOne() {
        Activity rubrics = Robolectric.buildActivity(RubricsActivity.class).setup().get();
        View menu = rubrics.findViewById(R.id.menu_frame);
        ((EditText) menu.findViewById(R.id.et_search)).setText("тренд сезона");
        menu.findViewById(R.id.btn_search).performClick();
        SearchActivity search = open(started(rubrics, SearchActivity.class));

        assertEquals("тренд сезона", ((EditText) search.findViewById(R.id.et_search)).getText().toString());
        final ListView list = (ListView) search.findViewById(android.R.id.list);
        final ArticleAdapter adapter = (ArticleAdapter) list.getAdapter();
        // The first page holds 20 articles; scrolling to the last row at the end of this test
        // loads more until the adapter holds 26.
        assertEquals(20, adapter.getArticles().size());
        String first = adapter.getArticles().get(0).getName();
        assertTrue(Screens.texts(list).contains(first));
        assertTrue(first.contains("тренд сезона"));

        // Clicking child 0 must open adapter article 0. This holds right after the load, while the
        // list has not been scrolled.
        list.getChildAt(0).performClick();
        Article opened = (Article) started(search, ArticleDetailsActivity.class).getSerializableExtra("article");
        assertEquals(first, opened.getName());

        // Selecting the last position starts loading the next page, and waitUntil polls until the
        // adapter reaches exactly 26 articles.
        list.setSelection(list.getCount() - 1);
        Screens.waitUntil(() -> adapter.getArticles().size() == 26);
    }

    @Test
    public void forumKindsListMessagesAndTopicsAndOpenThem() {
        SearchActivity search = open(new Intent().putExtra(SearchActivity.KEY_KEYWORD, "платье"));
        // serachByForum holds the message and topic choices. It must be visible while the forum
        // kind is on and GONE again after the switch back to articles.
        View forumKinds = search.findViewById(R.id.serachByForum);
        ListView list = (ListView) search.findViewById(android.R.id.list);

        search.findViewById(R.id.btn_byForum).performClick();
        Screens.waitUntil(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, forumKinds.getVisibility());
        assertTrue(Screens.texts(list).contains("Купила платье на распродаже, очень довольна."));
        // The first message result opens the message screen with its topic and message id.
        list.getChildAt(0).performClick();
        Intent message = started(search, ForumMessageActivity.class);
        ForumTopic topicOfMessage = (ForumTopic) message.getSerializableExtra(ForumMessageActivity.KEY_TOPIC);
        // 0 is the fallback passed to getIntExtra, so a missing message id fails the
        // greater-than-zero check.
        assertTrue(message.getIntExtra(ForumMessageActivity.KEY_MESSAGE_ID, 0) > 0);
        assertTrue(topicOfMessage.getId() > 0 && !topicOfMessage.getTitle().isEmpty());

        // Choosing topics reloads the list, and its first text must be the topic title that the
        // opened topic then carries.
        search.findViewById(R.id.btn_byTopics).performClick();
        Screens.waitUntil(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("Платье на выпускной для дочки", Screens.texts(list).get(0));
        list.getChildAt(0).performClick();
        ForumTopic topic = (ForumTopic) started(search, ForumTopicActivity.class)
                .getSerializableExtra(ForumTopicActivity.KEY_TOPIC);
        assertEquals("Платье на выпускной для дочки", topic.getTitle());

        // Switching back to articles must restore an ArticleAdapter with content and hide the
        // forum choices.
        search.findViewById(R.id.btn_byArticles).performClick();
        Screens.waitUntil(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.GONE, forumKinds.getVisibility());
        assertTrue(list.getAdapter() instanceof ArticleAdapter && !list.getAdapter().isEmpty());
    }

    @Test
    public void openedForForumTopicsTheRadiosShowTopicsAndArticlesCanBePicked() {
        // A plain Activity only acts as the caller for showActivity, so the intent it started can
        // be passed to open.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SearchActivity.showActivity(from, "платье", SearchActivity.SearchBy.TOPICS);
        SearchActivity search = open(started(from, SearchActivity.class));
        // Opening for TOPICS must check both the forum kind and its topic choice, show the forum
        // choices, and fill the list at once.
        assertTrue(((RadioButton) search.findViewById(R.id.btn_byForum)).isChecked());
        assertTrue(((RadioButton) search.findViewById(R.id.btn_byTopics)).isChecked());
        assertEquals(View.VISIBLE, search.findViewById(R.id.serachByForum).getVisibility());
        assertFalse(((ListView) search.findViewById(android.R.id.list)).getAdapter().isEmpty());

        search.findViewById(R.id.btn_byArticles).performClick();
        Screens.waitUntil(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertTrue(((ListView) search.findViewById(android.R.id.list)).getAdapter() instanceof ArticleAdapter);
    }

    @Test
    public void emptyKeywordShowsTheServerErrorThenTheSearchButtonSearchesTheTypedWord() {
        // With no keyword extra, the dialog must show the server's message for the missing keyword
        // field rather than a generic error.
        SearchActivity search = open(new Intent());
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Не заполнено поле «keyword»"));

        ((EditText) search.findViewById(R.id.et_search)).setText("Увлажнение");
        // After a word is typed, the search button runs a new search, and the wait on progress
        // comes before the list is read.
        search.findViewById(R.id.btn_search).performClick();
        Screens.waitUntil(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        ListView list = (ListView) search.findViewById(android.R.id.list);
        assertTrue(Screens.texts(list).contains("Увлажнение: советы косметолога"));
    }

    @Test
    public void withoutNetworkArticleAndMessageSearchShowTheLoadingError() {
        ConnectivityManager cm = (ConnectivityManager) WomanApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection for the searches that follow.
        shadowOf(cm).setActiveNetworkInfo(null);
        SearchActivity search = open(new Intent().putExtra(SearchActivity.KEY_KEYWORD, "платье"));
        // The empty view shows, and the latest dialog carries the generic loading error string.
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty).getVisibility());
        Dialog articles = ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(articles.getWindow().getDecorView()).contains(search.getString(R.string.error_loading)));

        search.findViewById(R.id.btn_byForum).performClick();
        Screens.waitUntil(() -> search.findViewById(R.id.progress).getVisibility() == View.GONE);
        Dialog messages = ShadowDialog.getLatestDialog();
        // Comparing the two dialog references proves that the forum search raised a dialog of its
        // own, not that the article dialog is still the latest.
        assertTrue(messages != articles && Screens.texts(messages.getWindow().getDecorView())
                .contains(search.getString(R.string.error_loading)));
    }
}
