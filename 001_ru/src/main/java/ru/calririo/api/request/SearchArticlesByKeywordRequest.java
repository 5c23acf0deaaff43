/*
 * Searches articles by keyword one page at a time and keeps the paging cursor in the caller's
 * Search object. initParams sends the keyword and page size, and after the first page also
 * loadStartTime and loadedItemsCount. parseJSON deserializes the articles with the ArticleType
 * adapter. It then writes the new cursor, the running count and hasMoreContent back into the
 * Search, so repeating the request with the same object fetches the next page.
 */
package ru.calririo.api.request;

import android.util.Log;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;
import ru.calririo.api.gson.ArticleTypeSerializer;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleType;
import ru.calririo.entity.Search;

public class SearchArticlesByKeywordRequest extends
		WomanBaseGetRequest<List<Article>> {
	private static final String TAG = SearchArticlesByKeywordRequest.class
			.getSimpleName();

	private Search mSearch;

	public SearchArticlesByKeywordRequest(Search _search) {
		super(ServerApiUrls.URL_WOMAN_API_SEARCH_ARTICLES_BY_KEYWORD);
		mSearch = _search;
	}

	@Override
	protected void initParams() {
		mRequestParams.add(new BasicNameValuePair("keyword", mSearch
				.getKeyword()));
		// A loadStartTime of -1 marks the first page; the cursor pair is sent only on later pages.
		if (mSearch.getLoadStartTime() != -1) {
			mRequestParams.add(new BasicNameValuePair("loadStartTime", String
					.valueOf(mSearch.getLoadStartTime())));
			mRequestParams.add(new BasicNameValuePair("loadedItemsCount", String
					.valueOf(mSearch.getLoadedItemsCount())));
		}
		mRequestParams.add(new BasicNameValuePair("size", String
				.valueOf(mSearch.getPageSize())));
		super.initParams();
	}

	@Override
	protected List<Article> parseJSON(JSONObject resultJSON)
			throws JSONException {
		List<Article> articles = null;
		JSONObject meta = resultJSON.getJSONObject("meta");
		parseJsonMeta(meta);
		if (!hasErrors()) {
			Gson gson = new GsonBuilder().registerTypeAdapter(
					ArticleType.class, new ArticleTypeSerializer()).create();
			JSONObject responseJO = resultJSON.getJSONObject("response");
			// A missing or null articles array gives a null result and leaves the Search's paging
			// state unchanged.
			if (responseJO.isNull("articles")) {
				Log.e(TAG,
						"responseJO doesn't contains articles, responseJO="
								+ responseJO);
			} else {
				articles = gson.fromJson(
						responseJO.getJSONArray("articles").toString(),
						new TypeToken<List<Article>>() {
						}.getType());
				// The server may leave out loadStartTime; in that case the previous cursor is
				// kept.
				if (!responseJO.isNull("loadStartTime")) {
					mSearch.setLoadStartTime(responseJO.getLong("loadStartTime"));
				}
				// The count accumulates across pages. For example, 20 loaded plus 20 new results
				// gives 40. A null list adds 0.
				mSearch.setLoadedItemsCount((mSearch.getLoadedItemsCount() + (articles == null ? 0 : articles.size())));
				mSearch.setHasMoreContent(responseJO.getBoolean("hasMoreContent"));
			}
		}
		return articles;
	}
}
