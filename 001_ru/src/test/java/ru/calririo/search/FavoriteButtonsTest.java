/*
 * Checks, on four detail screens, that the add-favorite and delete-favorite buttons change both
 * the stored favorite and each other's visibility. Each test builds one entity and hands it to
 * addThenRemove with the intent extra key its screen reads. The entity is an article or forum
 * topic fetched through WomanApiUtil, a rubric from the app's loaded list, or a tag built by hand.
 * Screens.startServers runs once for the class and Screens.loadAppData before each test, and the
 * fetches inside the tests need both to have run.
 */
package ru.calririo.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.io.Serializable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.WomanApp;
import ru.calririo.activity.article.ArticleDetailsActivity;
import ru.calririo.activity.forum.ForumTopicActivity;
import ru.calririo.activity.rubrics.RubricsActivity;
import ru.calririo.activity.search.TagsActivity;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleTag;
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.Rubric;
import ru.calririo.entity.Search;

@RunWith(RobolectricTestRunner.class)
public class FavoriteButtonsTest {

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    @Before
    public void appData() throws Exception {
        Screens.loadAppData();
    }

    /**
     * Starts the given screen with the item under the given extra key, then runs one full
     * add-then-delete cycle. After each click it asserts that DBHelper and the two buttons agree.
     * The first assertion needs the item not to be stored as a favorite already, and this class
     * clears nothing, so an entry left by an earlier run makes it fail. The cycle ends with the
     * item removed, which leaves the store as it found it.
     */
    private static void addThenRemove(Class<? extends Activity> screen, String key, Serializable item) {
        Activity activity = Robolectric.buildActivity(screen, new Intent().putExtra(key, item)).setup().get();
        View add = activity.findViewById(R.id.btn_addFavorite);
        View del = activity.findViewById(R.id.btn_delFavorite);
        assertFalse(DBHelper.getInstance().isFavoriteContain(item));
        assertEquals(View.GONE, del.getVisibility());
        // Visibility is checked right after the click returns, so the click must update the
        // buttons as part of the click itself.
        add.performClick();
        assertTrue(DBHelper.getInstance().isFavoriteContain(item));
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(View.VISIBLE, del.getVisibility());
        del.performClick();
        assertFalse(DBHelper.getInstance().isFavoriteContain(item));
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.GONE, del.getVisibility());
    }

    @Test
    public void articleScreen() throws Exception {
        ArticleTag care = new ArticleTag();
        care.setTagId(603);
        // Takes the first article returned for the tag with id 603, so the search must return at
        // least one article.
        Article article = WomanApiUtil.searchArticlesByTag(care).get(0);
        addThenRemove(ArticleDetailsActivity.class, "article", article);
    }

    @Test
    public void forumTopicScreen() throws Exception {
        Search search = new Search();
        search.setKeyword("борщ");
        ForumTopic topic = WomanApiUtil.searchTopicsByKeyword(search).get(0);
        addThenRemove(ForumTopicActivity.class, ForumTopicActivity.KEY_TOPIC, topic);
    }

    @Test
    public void rubricScreen() throws Exception {
        // Index 1 of the rubric list that loadAppData filled, so that list needs at least two
        // entries.
        Rubric fashion = WomanApp.getInstance().getRubrics().get(1);
        addThenRemove(RubricsActivity.class, RubricsActivity.KEY_RUBRIC, fashion);
    }

    @Test
    public void tagScreen() throws Exception {
        // The tag is built here with only an id and a name, and that is all the screen receives
        // about it.
        ArticleTag tag = new ArticleTag();
        tag.setTagId(605);
        tag.setTagName("тренды");
        addThenRemove(TagsActivity.class, TagsActivity.KEY_TAG, tag);
    }
}
