/*
 * Loads one page of a rubric's articles together with its announcements and returns them as a Pair
 * in the order (articles, announcements). initParams sends the rubric id and page size, plus the
 * continuation cursor after a first load. When meta reports no errors, parseJSON deserializes both
 * arrays with the ArticleType adapter and advances the rubric's paging state. It also stamps the
 * rubric's last update time and asks the application to persist the rubrics, so the updated state
 * is saved.
 */
package ru.calririo.api.request;

import android.util.Pair;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.WomanApp;
import ru.calririo.api.ServerApiUrls;
import ru.calririo.api.gson.ArticleTypeSerializer;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleType;
import ru.calririo.entity.Rubric;

public class GetRubricContentRequest extends
		WomanBaseGetRequest<Pair<ArrayList<Article>, ArrayList<Article>>> {
	private Rubric mRubric;

	public GetRubricContentRequest(Rubric rubric) {
		super(ServerApiUrls.URL_WOMAN_API_GET_RUBRIC_CONTENT);
		mRubric = rubric;
	}

	@Override
	protected void initParams() {
		mRequestParams.add(new BasicNameValuePair("id", 
				String.valueOf(mRubric.getId())));
		// A loadStartTime of -1 means nothing has been loaded yet; only later pages send the
		// cursor and the count already loaded.
		if (mRubric.getLoadStartTime() != -1) {
			mRequestParams.add(new BasicNameValuePair("loadStartTime", 
					String.valueOf(mRubric.getLoadStartTime())));
			mRequestParams.add(new BasicNameValuePair("loadedItemsCount", 
					String.valueOf(mRubric.getLoadedItemsCount())));
		}
		mRequestParams.add(new BasicNameValuePair("size", 
				String.valueOf(mRubric.getPageSize())));
		super.initParams();
	}

	@Override
	protected Pair<ArrayList<Article>, ArrayList<Article>> parseJSON(
			JSONObject resultJSON) throws JSONException {
		Pair<ArrayList<Article>, ArrayList<Article>> articlesAnnouncements = null;
		JSONObject meta = resultJSON.getJSONObject("meta");
		parseJsonMeta(meta);
		if (!hasErrors()) {
			JSONObject rubricContentJO = resultJSON.getJSONObject("response");
			Gson gson = new GsonBuilder().registerTypeAdapter(
					ArticleType.class, new ArticleTypeSerializer()).create();
			// Either half of the pair can be null when its array is absent or null. The pair
			// itself is null only when meta reports errors.
			ArrayList<Article> articles = null;
			if (!rubricContentJO.isNull("articles")) {
				articles = gson.fromJson(rubricContentJO
						.getJSONArray("articles").toString(),
						new TypeToken<ArrayList<Article>>() {
						}.getType());
			}
			ArrayList<Article> announcements = null;
			if (!rubricContentJO.isNull("announcements")) {
				announcements = gson.fromJson(rubricContentJO.getJSONArray(
						"announcements").toString(),
						new TypeToken<ArrayList<Article>>() {
						}.getType());
			}
			if (!rubricContentJO.isNull("loadStartTime")) {
				mRubric.setLoadStartTime(rubricContentJO.getLong("loadStartTime"));
			}
			// Only articles advance loadedItemsCount; announcements do not count toward the
			// offset. For example, 10 loaded plus 20 new articles gives 30.
			mRubric.setLoadedItemsCount(mRubric.getLoadedItemsCount() + (articles == null ? 0 : articles.size()));
			mRubric.setHasMoreContent(rubricContentJO.getBoolean("hasMoreContent"));
			// Stored as epoch milliseconds at parse time, before serialization, so the saved
			// rubrics include this update time.
			mRubric.setLastUpdate(new Date().getTime());
			// Runs on every successful parse, after the rubric's cursor, count and flags have been
			// set.
			WomanApp.getInstance().serializeRubrics();
			articlesAnnouncements = new Pair<ArrayList<Article>, ArrayList<Article>>(
					articles, announcements);
		}
		return articlesAnnouncements;
	}
}
