/*
 * Robolectric tests for the celebrities tab, built on MainScreen's helpers that open
 * RubricsActivity and switch tabs. celebrities() picks the tab and waits for loading, so every
 * assertion reads a filled adapter. The tests cover letter header rows mixed into the list, a
 * touch on the right edge that scrolls to a section, re-sorting by last name, and item clicks and
 * search starting activities through intents captured by Robolectric's shadow. They also check the
 * section letters the adapter derives on its own, and the offline error with its retry button.
 */
package ru.calririo.rubrics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.WomanApp;
import ru.calririo.activity.search.SearchActivity;
import ru.calririo.activity.search.TagsActivity;
import ru.calririo.adapters.CelebrityAdapter;
import ru.calririo.entity.Celebrity;
import ru.calririo.entity.ArticleTag;

@RunWith(RobolectricTestRunner.class)
public class CelebrityTest extends MainScreen {

    /**
     * Blocks until the progress view is GONE; without this wait the adapter can still be empty
     * when the tests read it.
     */
    private ListView celebrities() {
        tab("Звёзды");
        Screens.waitUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return (ListView) activity.findViewById(R.id.list);
    }

    /**
     * Each row is inflated fresh (null convertView), so header rows and name rows are all read,
     * whether or not they are on screen, and each text is trimmed.
     */
    private static List<String> texts(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            for (String text : Screens.texts(list.getAdapter().getView(i, null, list))) {
                out.add(text.trim());
            }
        }
        return out;
    }

    @Test
    public void celebritiesAreListedUnderLettersAndOpenTheirTag() {
        open();
        ListView list = celebrities();
        assertEquals(View.GONE, activity.findViewById(R.id.rubricator_container).getVisibility());
        // A single-letter header row comes before each group of names, so 6 headers and 8 names
        // give 14 rows.
        assertEquals(Arrays.asList("А", "Алла Пугачёва", "Анджелина Джоли", "В", "Вера Брежнева", "Д", "Дженнифер Лопес",
                "К", "Кейт Миддлтон", "М", "Мадонна", "Моника Беллуччи", "Р", "Рената Литвинова"), texts(list));

        // 1.5/6 is a quarter of the list height; a DOWN there, 5 px from the right edge, must
        // bring position 2 to the top, and idle() lets that scroll run.
        float y = list.getHeight() * 1.5f / 6;
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, list.getWidth() - 5, y, 0));
        idle();
        assertEquals(2, list.getFirstVisiblePosition());

        activity.findViewById(R.id.btn_byLName).performClick();
        // In last-name order the headers follow surnames, and a one-word name has no surname, so
        // it ends up under "#" at the end.
        assertEquals(Arrays.asList("Б", "Беллуччи Моника", "Брежнева Вера", "Д", "Джоли Анджелина", "Л", "Литвинова Рената",
                "Лопес Дженнифер", "М", "Миддлтон Кейт", "П", "Пугачёва Алла", "#", "Мадонна"), texts(list));

        // Position 1 is the first name under the first header; the tag sent with the intent keeps
        // first-name order even though the row shows the surname first.
        list.performItemClick(null, 1, 1);
        Intent tag = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagsActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("Вера Брежнева", ((ArticleTag) tag.getSerializableExtra(TagsActivity.KEY_TAG)).getTagName());

        EditText search = (EditText) activity.findViewById(R.id.et_search);
        search.setText("Джоли");
        // Firing the IME search action on the field is enough to start SearchActivity with the
        // typed keyword.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent found = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), found.getComponent().getClassName());
        assertEquals("Джоли", found.getStringExtra(SearchActivity.KEY_KEYWORD));
    }

    @Test
    public void yoAndAccentedInitialsSortWithTheirAlphabets() {
        // The adapter is built on the application context alone, so section letters are checked
        // without any activity.
        CelebrityAdapter adapter = new CelebrityAdapter(WomanApp.getInstance());
        List<Celebrity> list = new ArrayList<Celebrity>();
        for (String name : new String[] {"Кейт", "Madonna", "Ёлка", "Алла", "Édith"}) {
            Celebrity celebrity = new Celebrity();
            celebrity.setCelebrityFName(name);
            list.add(celebrity);
        }
        adapter.addAll(list);
        // Sections come out Cyrillic before Latin, and Ё and É each sort after the plain letters
        // of their own alphabet here, not next to Е or E.
        assertEquals(Arrays.asList("А", "К", "Ё", "M", "É"), Arrays.asList(adapter.getSections()));
    }

    @Test
    public void withoutNetworkTheLoadingErrorShowsAndTheEmptyViewRetries() {
        // With the network off before open(), the first load fails.
        network(false);
        open();
        ListView list = celebrities();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyView).getVisibility());
        assertEquals(activity.getString(R.string.error_loading),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.errorText)).getText().toString());
        network(true);
        activity.findViewById(R.id.btn_retry).performClick();
        // Waits for 8 entries after the retry, since the reload finishes later than the click.
        Screens.waitUntil(() -> list.getAdapter().getCount() == 8);
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
    }
}
