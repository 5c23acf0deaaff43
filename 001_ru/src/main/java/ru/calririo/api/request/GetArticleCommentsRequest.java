/*
 * Loads one page of comments for an article, keeping the paging state on the Article itself.
 * initParams sends the id, entity type and page size, and adds loadStartTime and loadedItemsCount
 * only once an earlier page has set them; parseJSON maps the comments with UTC dates and then
 * updates that state, so the next request built from the same Article continues where this one
 * stopped.
 */
package ru.calririo.api.request;

import android.util.Log;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;
import ru.calririo.api.gson.UTCDateDeserializer;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleComment;

public class GetArticleCommentsRequest extends WomanBaseGetRequest<List<ArticleComment>> {

    private static final String TAG = GetArticleCommentsRequest.class.getSimpleName();

    private Article mArticle;

    public GetArticleCommentsRequest(Article article) {
        super(ServerApiUrls.URL_WOMAN_API_GET_ARTICLE_COMMENTS);
        mArticle = article;
    }

    @Override
    protected void initParams() {
        mRequestParams.add(new BasicNameValuePair("id", String.valueOf(mArticle.getId())));
        mRequestParams.add(new BasicNameValuePair("entityType", String.valueOf(mArticle.getEntityType())));
        // -1 is the first-page marker: then neither the start time nor the loaded count is sent.
        if (mArticle.getLoadStartTime() != -1) {
            mRequestParams.add(new BasicNameValuePair("loadStartTime", String.valueOf(mArticle.getLoadStartTime())));
            mRequestParams.add(new BasicNameValuePair("loadedItemsCount", String.valueOf(mArticle.getLoadedItemsCount())));
        }
        mRequestParams.add(new BasicNameValuePair("size", String.valueOf(mArticle.getPageSize())));
        super.initParams();
    }

    @Override
    protected List<ArticleComment> parseJSON(JSONObject resultJSON) throws JSONException {
        parseJsonMeta(resultJSON.getJSONObject("meta"));

        List<ArticleComment> articleComments = null;
        if (!hasErrors()) {
            JSONObject responseJO = resultJSON.getJSONObject("response");
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new UTCDateDeserializer())
                    .create();
            // isNull is true for an absent key and for a JSON null alike; either case logs and
            // returns null without touching the paging state.
            if (responseJO.isNull("comments")) {
                Log.e(TAG, "responseJO doesn't contains comments, responseJO=" + responseJO);
            } else {
                articleComments = gson.fromJson(responseJO.getJSONArray("comments").toString(),
                        new TypeToken<ArrayList<ArticleComment>>() {
                        }.getType());

                Log.d("WOMANA-278", "comments count = " + articleComments.size());

                // The start time is replaced only when the response carries one, so a later page
                // keeps the value set earlier.
                if (responseJO.has("loadStartTime")) {
                    mArticle.setLoadStartTime(responseJO.getLong("loadStartTime"));
                }
                // The loaded count grows by this page's size; for example 20 already loaded plus a
                // page of 10 gives 30, which the next request sends.
                mArticle.setLoadedItemsCount(mArticle.getLoadedItemsCount() +
                        (articleComments == null ? 0 : articleComments.size()));
                // hasMoreContent is required; a response without it throws JSONException after the
                // count has already been updated.
                mArticle.setHasMoreContent(responseJO.getBoolean("hasMoreContent"));
            }
        }

        return articleComments;
    }
}
