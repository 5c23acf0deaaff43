/*
 * Fetches the photos of an article gallery by its id and maps the response's photos array to a
 * list of ArticlePhoto with a plain Gson instance.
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
import ru.calririo.entity.ArticlePhoto;

public class GetArticleGalleryRequest extends WomanBaseGetRequest<List<ArticlePhoto>> {

    private static final String TAG = GetArticleGalleryRequest.class.getSimpleName();

    private int id;

    public GetArticleGalleryRequest(int id) {
        super(ServerApiUrls.URL_WOMAN_API_GET_ARTICLE_GALLERY);
        this.id = id;
    }

    @Override
    protected void initParams() {
        mRequestParams.add(new BasicNameValuePair("id", String.valueOf(id)));
        super.initParams();
    }

    @Override
    protected List<ArticlePhoto> parseJSON(JSONObject resultJSON) throws JSONException {
        parseJsonMeta(resultJSON.getJSONObject("meta"));

        List<ArticlePhoto> photoList = null;
        if (!hasErrors()) {
            Gson gson = new Gson();
            JSONObject responseJO = resultJSON.getJSONObject("response");
            // Null is returned both when meta reports errors and when photos is absent or JSON
            // null, so the result alone cannot tell the two apart; only the second case is logged.
            if (responseJO.isNull("photos")) {
                Log.e(TAG, "responseJO doesn't contains photos, responseJO=" + responseJO);
            } else {
                // The TypeToken carries the generic element type, so Gson builds ArticlePhoto
                // objects rather than untyped maps.
                photoList = gson.fromJson(responseJO.getJSONArray("photos").toString(),
                        new TypeToken<List<ArticlePhoto>>() {
                        }.getType());
            }
        }

        return photoList;
    }
}
