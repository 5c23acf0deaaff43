/*
 * Tests for the horoscope tab of the main screen. signs() switches to the tab, waits for loading
 * and takes the first text of each grid cell, which must equal the twelve names in SIGNS in order.
 * One test clicks a sign and builds the detail activity from the captured intent to check the URL
 * its WebView loads. The other loads the signs once with external storage mounted, then shows them
 * again with the network off.
 */
package ru.calririo.rubrics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import ru.calririo.R;
import ru.calririo.Screens;
import ru.calririo.activity.HoroscopeDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class HoroscopeTest extends MainScreen {

    private List<String> signs() {
        tab("Гороскопы");
        final GridView grid = (GridView) activity.findViewById(R.id.horoscopesGV);
        Screens.waitUntil(() -> activity.findViewById(R.id.progress).getVisibility() == android.view.View.GONE);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Only the first text of each cell is kept, which is the sign name.
            out.add(Screens.texts(grid.getAdapter().getView(i, null, grid)).get(0));
        }
        return out;
    }

    private static final List<String> SIGNS = Arrays.asList("Овен", "Телец", "Близнецы", "Рак", "Лев", "Дева", "Весы",
            "Скорпион", "Стрелец", "Козерог", "Водолей", "Рыбы");

    @Test
    public void signsOpenTheirHoroscopePage() {
        open();
        assertEquals(SIGNS, signs());
        GridView grid = (GridView) activity.findViewById(R.id.horoscopesGV);
        // Position 4 is the fifth sign, and the expected page URL ends in 5, so the page index is
        // one more than the grid position.
        grid.performItemClick(null, 4, 4);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(HoroscopeDetailActivity.class.getName(), details.getComponent().getClassName());
        // A captured intent is not launched by itself, so the detail activity is built from it and
        // set up.
        Activity page = Robolectric.buildActivity(HoroscopeDetailActivity.class, details).setup().get();
        assertEquals("https://www.portal.example/horoscope/5",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkTheStoredSignsAreShown() {
        // Mounted storage is set before the first load so the online load can leave a stored copy
        // for the offline read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        assertEquals(SIGNS, signs());
        network(false);
        // Leaving the tab and coming back makes signs() load the horoscope tab again, now with the
        // network off.
        tab("Главное");
        assertEquals(SIGNS, signs());
    }
}
