/*
 * Fetches one page of forum topics matching a keyword and keeps the paging state in the shared
 * Search object between calls. initParams adds the keyword, paging and size parameters before the
 * base class adds its common ones and signs them all. parseJSON reads the status block, then the
 * topic list, and advances the Search state so that the next execution asks for the following
 * page.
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
import ru.calririo.entity.Search;

public class SearchTopicsByKeywordRequest extends WomanBaseGetRequest<List<ForumTopic>> {

    private static final String TAG = SearchTopicsByKeywordRequest.class.getSimpleName();
    private Search mSearch;

    public SearchTopicsByKeywordRequest(Search search) {
        super(ServerApiUrls.URL_WOMAN_API_SEARCH_TOPICS_BY_KEYWORD);
        mSearch = search;
    }

    @Override
    protected void initParams() {
        // Parameters added here come before super.initParams, so they are part of the sorted set
        // that the base class signs.
        mRequestParams.add(new BasicNameValuePair("keyword", mSearch.getKeyword()));
        // -1 means no page has been loaded yet
        if (mSearch.getLoadStartTime() != -1L) {
            mRequestParams.add(new BasicNameValuePair("loadStartTime", String.valueOf(mSearch.getLoadStartTime())));
            mRequestParams.add(new BasicNameValuePair("loadedItemsCount", String.valueOf(mSearch.getLoadedItemsCount())));
        }
        mRequestParams.add(new BasicNameValuePair("size", String.valueOf(mSearch.getPageSize())));
        super.initParams();
    }

    @Override
    protected List<ForumTopic> parseJSON(JSONObject resultJSON) throws JSONException {
        List<ForumTopic> entities = null;
        JSONObject meta = resultJSON.getJSONObject("meta");
        parseJsonMeta(meta);
        // On an error code, or when topics is null, the method returns null rather than an empty
        // list, and the Search state is left unchanged.
        if (!hasErrors()) {
            JSONObject responseJO = resultJSON.getJSONObject("response");
            if (responseJO.isNull("topics")) {
                Log.e(TAG, "responseJO doesn't contains topics, responseJO=" + responseJO);
            } else {
                Gson gson = new Gson();
                entities = gson.fromJson(responseJO.getJSONArray("topics").toString(), new TypeToken<List<ForumTopic>>() {
                }.getType());
                // The server's loadStartTime is stored only when present. On a first page this
                // replaces the -1 marker, so later requests also send loadStartTime and
                // loadedItemsCount.
                if (!responseJO.isNull("loadStartTime")) {
                    mSearch.setLoadStartTime(responseJO.getLong("loadStartTime"));
                }
                // The count accumulates across pages: 20 items already loaded plus 20 returned
                // gives 40 for the next request.
                mSearch.setLoadedItemsCount(mSearch.getLoadedItemsCount() + (entities == null ? 0 : entities.size()));
                mSearch.setHasMoreContent(responseJO.getBoolean("hasMoreContent"));
            }
        }
        return entities;
    }
}
