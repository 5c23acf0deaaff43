/*
 * Searches forum messages by keyword one page at a time, keeping the paging cursor in the caller's
 * Search object. initParams sends the keyword and page size, plus loadStartTime and
 * loadedItemsCount after the first page. parseJSON deserializes the results with a plain Gson
 * instance. It then updates the cursor, the count and hasMoreContent on the Search, so the same
 * object yields the following page next time.
 */
package ru.calririo.api.request;

import android.util.Log;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;
import ru.calririo.entity.MessageSearchResult;
import ru.calririo.entity.Search;

public class SearchMessagesByKeywordRequest extends
		WomanBaseGetRequest<List<MessageSearchResult>> {
	private static final String TAG = SearchMessagesByKeywordRequest.class
			.getSimpleName();

	private Search mSearch;

	public SearchMessagesByKeywordRequest(Search search) {
		super(ServerApiUrls.URL_WOMAN_API_SEARCH_MESSAGES_BY_KEYWORD);
		mSearch = search;
	}

	@Override
	protected void initParams() {
		mRequestParams.add(new BasicNameValuePair("keyword", mSearch
				.getKeyword()));
		// A loadStartTime of -1 marks the first page, so the cursor pair is not sent.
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
	protected List<MessageSearchResult> parseJSON(JSONObject resultJSON)
			throws JSONException {
		List<MessageSearchResult> messages = null;
		JSONObject meta = resultJSON.getJSONObject("meta");
		parseJsonMeta(meta);
		if (!hasErrors()) {
			JSONObject responseJO = resultJSON.getJSONObject("response");
			// A missing or null messages array gives a null result and leaves the Search state as
			// it was.
			if (responseJO.isNull("messages")) {
				Log.e(TAG,
						"responseJO doesn't contains messages, responseJO="
								+ responseJO);
			} else {
				Gson gson = new Gson();
				messages = gson.fromJson(
						responseJO.getJSONArray("messages").toString(),
						new TypeToken<List<MessageSearchResult>>() {
						}.getType());
				if (!responseJO.isNull("loadStartTime")) {
					mSearch.setLoadStartTime(responseJO.getLong("loadStartTime"));
				}
				// The count accumulates across pages. For example, 15 already loaded plus 15 new
				// results gives 30. A null list adds 0.
				mSearch.setLoadedItemsCount(mSearch.getLoadedItemsCount() + (messages == null ? 0 : messages.size()));
				// getBoolean throws JSONException when hasMoreContent is missing. By then the
				// cursor and the count have already been updated.
				mSearch.setHasMoreContent(responseJO.getBoolean("hasMoreContent"));
			}
		}
		return messages;
	}
}
