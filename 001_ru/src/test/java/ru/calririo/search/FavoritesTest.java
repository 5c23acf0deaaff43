/*
 * Exercises the favorites list screen. Entries of each kind are stored directly through DBHelper,
 * the screen is opened, and each row is checked: it must start the right screen with the right
 * extra or, in edit mode, delete its entry. clearFavorites runs as the last @Before step and again
 * as @After, so each test starts and ends with no stored favorites in any FavoriteCategory. The
 * helpers open the screen and wait for its progress view to hide, find a row by any text it shows,
 * and click a row and return the activity intent that the click started.
 */
package ru.calririo.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.After;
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
import ru.calririo.activity.favorites.FavoritesActivity;
import ru.calririo.activity.forum.ForumTopicActivity;
import ru.calririo.activity.rubrics.RubricsActivity;
import ru.calririo.activity.search.TagsActivity;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleTag;
import ru.calririo.entity.Favorite;
import ru.calririo.entity.FavoriteCategory;
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.Search;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    @Before
    public void appData() throws Exception {
        Screens.loadAppData();
        // Clearing after loadAppData removes favorites that were left by an earlier test or stored
        // during app data loading.
        clearFavorites();
    }

    @After
    public void clearFavorites() {
        // Goes through each category and deletes each stored entry by its id. The null check skips
        // a category whose list comes back null.
        for (FavoriteCategory category : FavoriteCategory.values()) {
            List<Favorite> stored = DBHelper.getInstance().getFavorites(category);
            for (int i = 0; stored != null && i < stored.size(); i++) {
                DBHelper.getInstance().deleteFromFavorite(stored.get(i).getId());
            }
        }
    }

    /**
     * Builds a tag from only an id and a name. The article search below passes this tag with an
     * empty name.
     */
    private static ArticleTag tag(int id, String name) {
        ArticleTag tag = new ArticleTag();
        tag.setTagId(id);
        tag.setTagName(name);
        return tag;
    }

    /**
     * Builds the favorites screen through to resumed and then blocks in Screens.waitUntil until
     * the progress view is GONE. Callers therefore read rows only after loading has ended.
     */
    private static Activity open(Intent intent) {
        final Activity favorites = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
        Screens.waitUntil(() -> favorites.findViewById(R.id.progress).getVisibility() == View.GONE);
        return favorites;
    }

    /**
     * Returns the first direct child of the content group whose collected texts contain the title,
     * or null when no child matches. Tests use the null result to assert that a row is absent.
     */
    private static View row(Activity favorites, String title) {
        ViewGroup list = (ViewGroup) favorites.findViewById(R.id.content);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Clicks the row and returns the intent for the next started activity, after asserting its
     * class name. The row must exist: if row returns null, this fails with a NullPointerException
     * rather than an assertion message.
     */
    private static Intent openRow(Activity favorites, String title, Class<?> expected) {
        row(favorites, title).performClick();
        Intent next = shadowOf(favorites).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void sideMenuOpensFavoritesWithStoredTitlesAndEachKindOpens() throws Exception {
        DBHelper db = DBHelper.getInstance();
        Article article = WomanApiUtil.searchArticlesByTag(tag(603, "")).get(0);
        Search search = new Search();
        search.setKeyword("борщ");
        ForumTopic topic = WomanApiUtil.searchTopicsByKeyword(search).get(0);
        db.addToFavorite(article);
        // Stores a nested rubric, the second child of the second top-level rubric. Its row is
        // matched below by a fixed combined title.
        db.addToFavorite(WomanApp.getInstance().getRubrics().get(1).getRubrics().get(1));
        db.addToFavorite(tag(605, "тренды"));
        db.addToFavorite(topic);

        // The favorites screen is reached through the side menu's favorite button on the rubrics
        // screen, and the intent that button started is passed to open.
        Activity rubrics = Robolectric.buildActivity(RubricsActivity.class).setup().get();
        rubrics.findViewById(R.id.menu_frame).findViewById(R.id.btn_favorite).performClick();
        Activity favorites = open(shadowOf(rubrics).getNextStartedActivity());

        Article opened = (Article) openRow(favorites, article.getName(), ArticleDetailsActivity.class)
                .getSerializableExtra("article");
        assertEquals(article.getLink(), opened.getLink());
        assertEquals(article.getType(), opened.getType());
        // Opens the rubric screen with the intent the row started. A visible delete button there
        // shows that the screen finds the rubric already stored as a favorite.
        Activity rubric = Robolectric.buildActivity(RubricsActivity.class,
                openRow(favorites, "Мода / Тренды", RubricsActivity.class)).setup().get();
        assertEquals(View.VISIBLE, rubric.findViewById(R.id.btn_delFavorite).getVisibility());
        ArticleTag tag = (ArticleTag) openRow(favorites, "тренды", TagsActivity.class)
                .getSerializableExtra(TagsActivity.KEY_TAG);
        assertEquals(605, tag.getTagId());
        // The topic row is not listed in the initial view; topics appear only after the forum
        // button below is pressed.
        assertTrue(row(favorites, topic.getTitle()) == null);

        // Switching to the forum list shows progress again, so the wait repeats before any topic
        // row is looked up.
        favorites.findViewById(R.id.btn_forum).performClick();
        Screens.waitUntil(() -> favorites.findViewById(R.id.progress).getVisibility() == View.GONE);
        ForumTopic openedTopic = (ForumTopic) openRow(favorites, topic.getTitle(), ForumTopicActivity.class)
                .getSerializableExtra(ForumTopicActivity.KEY_TOPIC);
        assertEquals(topic.getId(), openedTopic.getId());
        assertEquals(topic.getLink(), openedTopic.getLink());
    }

    @Test
    public void editModeDeletesAFavorite() {
        // Two tags are stored so the test can confirm that deleting one leaves the other listed.
        ArticleTag makeup = tag(602, "макияж");
        DBHelper.getInstance().addToFavorite(makeup);
        DBHelper.getInstance().addToFavorite(tag(601, "платья"));
        final Activity favorites = open(new Intent());

        // Edit mode swaps btn_edit for btn_editConfirm, and each row's action view then deletes
        // that row's favorite.
        favorites.findViewById(R.id.btn_edit).performClick();
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.btn_editConfirm).getVisibility());
        row(favorites, "макияж").findViewById(R.id.action).performClick();
        // The wait lets the row disappear after the click has returned, not only during the click.
        Screens.waitUntil(() -> row(favorites, "макияж") == null);
        assertFalse(DBHelper.getInstance().isFavoriteContain(makeup));
        assertTrue(row(favorites, "платья") != null);
        // Confirming leaves edit mode, and btn_edit shows again.
        favorites.findViewById(R.id.btn_editConfirm).performClick();
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.btn_edit).getVisibility());
    }
}
