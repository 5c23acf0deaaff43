/*
 * Checks the screen that lists a tag's articles. It covers reaching that screen from a tag link
 * inside an article's WebView, paging the list, opening an article from it, and the error paths
 * for an unknown tag and for no network. open builds the screen from an intent and waits for the
 * progress view to hide before any list or dialog is read. The tag helper builds an ArticleTag
 * from just an id and a name.
 */
package ru.calririo.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;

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
import ru.calririo.activity.search.TagsActivity;
import ru.calririo.adapters.ArticleAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleTag;

@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    @BeforeClass
    public static void servers() {
        Screens.startServers();
    }

    @Before
    public void appData() throws Exception {
        Screens.loadAppData();
    }

    private static TagsActivity open(Intent intent) {
        final TagsActivity tags = Robolectric.buildActivity(TagsActivity.class, intent).setup().get();
        Screens.waitUntil(() -> tags.findViewById(R.id.progress).getVisibility() == View.GONE);
        return tags;
    }

    private static ArticleTag tag(int id, String name) {
        ArticleTag tag = new ArticleTag();
        tag.setTagId(id);
        tag.setTagName(name);
        return tag;
    }

    @Test
    public void articleTagLinkListsTheTagsArticlesPagesAndOpensOne() throws Exception {
        // An article for the same tag is fetched only so that the details screen has something to
        // open; the test then works from its WebView.
        Article article = WomanApiUtil.searchArticlesByTag(tag(605, "тренды")).get(0);
        Activity details = Robolectric.buildActivity(ArticleDetailsActivity.class,
                new Intent().putExtra("article", article)).setup().get();
        WebView web = (WebView) details.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "woman://showTag/tagId=605&tagName=" + URLEncoder.encode("тренды", "UTF-8"));
        // The link must start TagsActivity; its intent is then replayed into open.
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(TagsActivity.class.getName(), next.getComponent().getClassName());

        TagsActivity tags = open(next);
        assertEquals("тренды", ((TextView) tags.findViewById(R.id.tagName)).getText().toString());
        final ListView list = (ListView) tags.findViewById(android.R.id.list);
        final ArticleAdapter adapter = (ArticleAdapter) list.getAdapter();
        // 20 articles on the first page; scrolling to the last row at the end raises the count to
        // 26.
        assertEquals(20, adapter.getArticles().size());
        String first = adapter.getArticles().get(0).getName();
        assertTrue(first.contains("тренд сезона") && Screens.texts(list).contains(first));

        // Child 0 is adapter article 0 only while the list has not been scrolled, which is why the
        // click comes before the paging step.
        list.getChildAt(0).performClick();
        next = shadowOf(tags).getNextStartedActivity();
        assertEquals(ArticleDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(first, ((Article) next.getSerializableExtra("article")).getName());

        // Selecting the last position starts the next page load, and waitUntil polls until exactly
        // 26 articles are held.
        list.setSelection(list.getCount() - 1);
        Screens.waitUntil(() -> adapter.getArticles().size() == 26);
    }

    @Test
    public void unknownTagShowsTheServerError() {
        // The server rejects tag id 999, and the dialog must show the server's own message rather
        // than the generic loading error.
        open(new Intent().putExtra(TagsActivity.KEY_TAG, tag(999, "нет такого")));
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Тег не найден"));
    }

    @Test
    public void withoutNetworkTheEmptyViewAndTheLoadingErrorShow() {
        ConnectivityManager cm = (ConnectivityManager) WomanApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen must show its empty view and the generic loading error
        // string instead of a server message.
        shadowOf(cm).setActiveNetworkInfo(null);
        TagsActivity tags = open(new Intent().putExtra(TagsActivity.KEY_TAG, tag(605, "тренды")));
        assertEquals(View.VISIBLE, tags.findViewById(R.id.empty).getVisibility());
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(tags.getString(R.string.error_loading)));
    }
}
