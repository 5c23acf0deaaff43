/*
 * Tests of RubricsActivity's main screen: the tab strip, the main button, favorites, the side menu
 * and the start-up paths with a missing or unknown rubric. Each test opens the activity through
 * MainScreen or builds it from an intent with a rubric extra. It then acts through clicks and
 * checks the content fragment, text colors, view visibility, database state and started intents.
 * Indices into getRubrics() follow the strip order, so index 2 is the third tab and index 4 the
 * fifth, the forum.
 */
package ru.calririo.rubrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.WomanApp;
import ru.calririo.activity.SplashActivity;
import ru.calririo.activity.favorites.FavoritesActivity;
import ru.calririo.activity.forum.ForumListFragment;
import ru.calririo.activity.rubrics.RubricAnnouncementFragment;
import ru.calririo.activity.rubrics.RubricArticleListFragment;
import ru.calririo.activity.rubrics.RubricsActivity;
import ru.calririo.activity.search.SearchActivity;
import ru.calririo.activity.settings.SettingsActivity;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Rubric;
import ru.calririo.entity.RubricType;
import ru.raltevio.android.RalteVioView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainScreen {

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String started() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch;
        // with none queued this fails on null.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void stripTabsAndTheMainButtonSwitchRubrics() {
        open();
        // The strip holds one tab per loaded rubric, in the server's order.
        assertEquals(Arrays.asList("Главное", "Мода", "Красота", "Гороскопы", "Форум", "Конкурсы", "Звёзды"),
                Screens.texts(activity.findViewById(R.id.rubricator)));
        assertTrue(content() instanceof RubricAnnouncementFragment);
        // The selected tab is drawn white and the others #333333; the main rubric hides the
        // add-favorite button.
        assertEquals(Color.WHITE, tabView("Главное").getCurrentTextColor());
        assertEquals(View.GONE, visibility(R.id.btn_addFavorite));

        tab("Красота");
        assertTrue(content() instanceof RubricArticleListFragment);
        assertEquals(Color.WHITE, tabView("Красота").getCurrentTextColor());
        assertEquals(Color.parseColor("#333333"), tabView("Главное").getCurrentTextColor());

        // From a regular rubric the main button shows the forum and hides the strip; a second
        // press returns to the main rubric and shows the strip again.
        click(R.id.btn_main);
        assertTrue(content() instanceof ForumListFragment);
        assertEquals(View.VISIBLE, visibility(R.id.btn_create_topic));
        assertEquals(View.GONE, visibility(R.id.rubricator_container));
        click(R.id.btn_main);
        assertTrue(content() instanceof RubricAnnouncementFragment);
        assertEquals(View.GONE, visibility(R.id.btn_create_topic));
        assertEquals(View.VISIBLE, visibility(R.id.rubricator_container));
    }

    @Test
    public void favoriteButtonsStoreTheRubric() throws Exception {
        open();
        Rubric beauty = WomanApp.getInstance().getRubrics().get(2);
        tab("Красота");
        click(R.id.btn_addFavorite);
        // The add button writes the rubric to the database, checked through DBHelper and not only
        // through the buttons.
        assertTrue(DBHelper.getInstance().isFavoriteContain(beauty));
        // Leaving and coming back proves the button state is read from stored favorites: add on
        // the other rubric, delete on the saved one.
        tab("Мода");
        assertEquals(View.VISIBLE, visibility(R.id.btn_addFavorite));
        tab("Красота");
        assertEquals(View.VISIBLE, visibility(R.id.btn_delFavorite));
        click(R.id.btn_delFavorite);
        assertFalse(DBHelper.getInstance().isFavoriteContain(beauty));
        assertEquals(View.VISIBLE, visibility(R.id.btn_addFavorite));
    }

    @Test
    public void withoutLoadedRubricsTheSplashStartsAgain() throws Exception {
        WomanApp.getInstance().setRubrics(null);
        // Only create() runs: with no rubrics loaded, the activity starts the splash and finishes
        // at once.
        activity = Robolectric.buildActivity(RubricsActivity.class).create().get();
        assertEquals(SplashActivity.class.getName(), started());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aForumRubricFromTheExtraShowsTheButtonBackToTheMainRubric() throws Exception {
        Rubric forum = WomanApp.getInstance().getRubrics().get(4);
        // The type is checked first, since the test depends on index 4 being the forum.
        assertEquals(RubricType.FORUM, forum.getType());
        Intent intent = new Intent(WomanApp.getInstance(), RubricsActivity.class).putExtra(RubricsActivity.KEY_RUBRIC, forum);
        activity = Robolectric.buildActivity(RubricsActivity.class, intent).setup().get();
        assertTrue(content() instanceof ForumListFragment);
        // The background resource shows the main button now offers a way back to the main rubric.
        assertEquals(R.drawable.btn_main,
                shadowOf(activity.findViewById(R.id.btn_main).getBackground()).getCreatedFromResId());
    }

    @Test
    public void anUnknownRubricShowsAnErrorAndCloses() {
        Rubric gone = new Rubric();
        // Id 999 is not among the loaded rubrics; with the forum type set, the error names a forum
        // section, and closing the dialog finishes the activity.
        gone.setId(999);
        gone.setType(RubricType.FORUM);
        Intent intent = new Intent(WomanApp.getInstance(), RubricsActivity.class).putExtra(RubricsActivity.KEY_RUBRIC, gone);
        activity = Robolectric.buildActivity(RubricsActivity.class, intent).setup().get();
        assertEquals("Раздел форума не найден",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.errorText)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sideMenuDrillsDownAndSelectsARubric() throws Exception {
        open();
        click(R.id.btn_slidemenu);
        ListView menu = (ListView) activity.findViewById(R.id.lv_rubrics);
        assertEquals(View.VISIBLE, visibility(R.id.menu_frame));
        assertEquals(View.VISIBLE, visibility(R.id.main_title));
        // At top level the side menu lists the same names as the strip.
        assertEquals(Screens.texts(activity.findViewById(R.id.rubricator)), rows(menu));
        int pressed = activity.getResources().getColor(R.color.sidemenu_item_pressed);
        // Row 0 is the current rubric and is drawn in the pressed color.
        assertEquals(pressed, ((TextView) menu.getAdapter().getView(0, null, menu)).getCurrentTextColor());

        // Clicking row 1 opens that rubric's subrubrics, with "Все" first; the second click at
        // position 1 picks the first real subrubric.
        menu.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, visibility(R.id.sub_title));
        assertEquals("Мода", ((TextView) activity.findViewById(R.id.rubric_name)).getText().toString());
        assertEquals(Arrays.asList("Все", "Тренды", "Звёздный стиль"), rows(menu));
        menu.performItemClick(null, 1, 1);
        // Picking a subrubric hides the menu as INVISIBLE, not GONE, and loads that subrubric's
        // articles, which the server lists under rubric id 11.
        assertEquals(View.INVISIBLE, visibility(R.id.menu_frame));
        assertEquals(names(11, false), rows(loaded().getRefreshableView()));

        click(R.id.btn_slidemenu);
        // When the menu opens again, the chosen subrubric row is drawn pressed.
        assertEquals(pressed, ((TextView) menu.getAdapter().getView(1, null, menu)).getCurrentTextColor());
        // "Все" at position 0 selects the parent rubric, so its tab turns white.
        menu.performItemClick(null, 0, 0);
        assertEquals(Color.WHITE, tabView("Мода").getCurrentTextColor());
        click(R.id.btn_slidemenu);
        // Back leaves the subrubric level and shows the seven top-level rubrics again.
        click(R.id.btn_back);
        assertEquals(View.VISIBLE, visibility(R.id.main_title));
        assertEquals(7, rows(menu).size());
    }

    @Test
    public void sideMenuSearchSettingsFavoritesAndBanner() {
        open();
        click(R.id.btn_slidemenu);
        ((EditText) activity.findViewById(R.id.et_search)).setText("платье");
        // In the menu, search is sent by the button, not by the IME action.
        click(R.id.btn_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("платье", search.getStringExtra(SearchActivity.KEY_KEYWORD));
        click(R.id.btn_settings);
        assertEquals(SettingsActivity.class.getName(), started());
        click(R.id.btn_favorite);
        assertEquals(FavoritesActivity.class.getName(), started());
        final RalteVioView banner = (RalteVioView) activity.findViewById(R.id.menu_frame).findViewById(R.id.adView);
        // The banner fills later, so the test waits for its data before checking that the click
        // URL carries the expected parameter.
        Screens.waitUntil(() -> banner.getRalteVioData() != null);
        assertTrue(banner.getRalteVioData().getClickUrl().contains("p1=brqbs"));
    }
}
