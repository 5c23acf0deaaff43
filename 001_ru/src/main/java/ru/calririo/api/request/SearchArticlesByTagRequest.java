/*
 * Lists articles for a tag one page at a time, keeping the paging cursor in the caller's
 * ArticleTag. initParams sends the tag id and page size, plus the cursor pair after a first load.
 * parseJSON deserializes the articles with the ArticleType adapter. It then updates
 * hasMoreContent, loadStartTime and the running count on the same tag, so the next request
 * continues from there.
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
import ru.calririo.entity.ArticleTag;
import ru.calririo.entity.ArticleType;

public class SearchArticlesByTagRequest extends
		WomanBaseGetRequest<List<Article>> {
	private static final String TAG = SearchArticlesByTagRequest.class
			.getSimpleName();

	private ArticleTag mTag;

	public SearchArticlesByTagRequest(ArticleTag _tag) {
		super(ServerApiUrls.URL_WOMAN_API_SEARCH_ARTICLES_BY_TAG);
		mTag = _tag;
	}

	@Override
	protected void initParams() {
		mRequestParams.add(new BasicNameValuePair("tagId", String.valueOf(mTag
				.getTagId())));
		// A loadStartTime of -1 means a first load, so only the tag id and page size are sent.
		if (mTag.getLoadStartTime() != -1) {
			mRequestParams.add(new BasicNameValuePair("loadStartTime", String
					.valueOf(mTag.getLoadStartTime())));
			mRequestParams.add(new BasicNameValuePair("loadedItemsCount", String
					.valueOf(mTag.getLoadedItemsCount())));
		}
		mRequestParams.add(new BasicNameValuePair("size", String.valueOf(mTag.getPageSize())));
		super.initParams();
	}

	@Override
	protected List<Article> parseJSON(JSONObject resultJSON)
			throws JSONException {
		List<Article> articles = null;
		JSONObject meta = resultJSON.getJSONObject("meta");
		parseJsonMeta(meta);
		if (!hasErrors()) {
			Gson gson = new GsonBuilder().registerTypeAdapter(ArticleType.class, new ArticleTypeSerializer()).create();
			JSONObject responseJO = resultJSON.getJSONObject("response");
			// A missing or null articles array gives a null result and leaves the tag's paging
			// state unchanged.
			if (responseJO.isNull("articles")) {
				Log.e(TAG, "responseJO doesn't contains articles, responseJO=" + responseJO);
			} else {
				articles = gson.fromJson(responseJO.getJSONArray("articles").toString(), new TypeToken<List<Article>>() {}.getType());
				// hasMoreContent is read before the cursor and the count change. If the flag is
				// missing, getBoolean throws before either is updated.
				mTag.setHasMoreContent(responseJO.getBoolean("hasMoreContent"));
				if (!responseJO.isNull("loadStartTime")) {
					mTag.setLoadStartTime(responseJO.getLong("loadStartTime"));
				}
				// The count accumulates across pages. For example, 40 already loaded plus 20 new
				// articles gives 60. A null list adds 0.
				mTag.setLoadedItemsCount((mTag.getLoadedItemsCount() + (articles == null ? 0 : articles.size())));
			}
		}
		return articles;
	}
}
