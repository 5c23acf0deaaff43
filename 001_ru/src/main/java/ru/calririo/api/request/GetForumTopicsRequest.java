/*
 * Loads one page of forum topics for a rubric and advances the rubric's paging state from the
 * response. initParams sends the rubric id, sort order, period and page size, and adds the
 * continuation cursor only after a first load. parseJSON deserializes the topics, then updates
 * loadStartTime, the loaded count and hasMoreContent on the same Rubric. As a result, the next
 * request built from that rubric continues where this one stopped.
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
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.Rubric;

public class GetForumTopicsRequest extends WomanBaseGetRequest<List<ForumTopic>> {
	private static final String TAG = GetForumTopicsRequest.class.getSimpleName();

	private Rubric rubric;

	public GetForumTopicsRequest(Rubric rubric) {
		super(ServerApiUrls.URL_WOMAN_API_GET_FORUM_TOPICS);
		this.rubric = rubric;
	}

	@Override
	protected void initParams() {
		mRequestParams.add(new BasicNameValuePair("rubric_id", 
				String.valueOf(rubric.getId())));
		mRequestParams.add(new BasicNameValuePair("sortOrder",
				String.valueOf(rubric.getSortOrder().getValue())));
		mRequestParams.add(new BasicNameValuePair("period",
				String.valueOf(rubric.getSortPeriod().getValue())));
		// A loadStartTime of -1 marks a first load, so no cursor is sent. After that,
		// loadStartTime and loadedItemsCount tell the server where to continue.
		if (rubric.getLoadStartTime() != -1) {
			mRequestParams.add(new BasicNameValuePair("loadStartTime", 
					String.valueOf(rubric.getLoadStartTime())));
			mRequestParams.add(new BasicNameValuePair("loadedItemsCount", 
					String.valueOf(rubric.getLoadedItemsCount())));
		}
		mRequestParams.add(new BasicNameValuePair("size", 
				String.valueOf(rubric.getPageSize())));
		super.initParams();
	}

	@Override
	protected List<ForumTopic> parseJSON(JSONObject resultJSON)
			throws JSONException {
		List<ForumTopic> topics = null;
		parseJsonMeta(resultJSON.getJSONObject("meta"));
		if (!hasErrors()) {
			JSONObject responseJO = resultJSON.getJSONObject("response");
			// A missing or null topics array gives a null result and leaves the rubric's paging
			// state unchanged.
			if (responseJO.isNull("topics")) {
				Log.e(TAG,
						"responseJO doesn't contains topics, responseJO="
								+ responseJO);
			} else {
				Gson gson = new Gson();
				topics = gson.fromJson(
						responseJO.getJSONArray("topics").toString(),
						new TypeToken<List<ForumTopic>>() {
						}.getType());
				if (!responseJO.isNull("loadStartTime")) {
					rubric.setLoadStartTime(responseJO.getLong("loadStartTime"));
				}
				// The count accumulates across pages. For example, 20 already loaded plus 15 new
				// topics gives 35. A null list adds 0.
				rubric.setLoadedItemsCount(rubric.getLoadedItemsCount() + (topics == null ? 0 : topics.size()));
				// getBoolean throws JSONException if hasMoreContent is missing. By then the cursor
				// and the count have already been updated.
				rubric.setHasMoreContent(responseJO.getBoolean("hasMoreContent"));
			}
		}
		return topics;
	}
}
