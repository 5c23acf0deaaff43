/*
 * Posts a complaint about an article comment, sending the comment id and the complaint text, and
 * reports the outcome as a Boolean: true when the response meta carries no errors, false
 * otherwise.
 */
package ru.calririo.api.request;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;

public class ComplainArticleCommentRequest extends WomanBasePostRequest<Boolean> {

    private int id;
    private String complaintText;

    public ComplainArticleCommentRequest(int id, String complaintText) {
        super(ServerApiUrls.URL_WOMAN_API_COMPLAIN_ARTICLE_COMMENT);

        this.id = id;
        this.complaintText = complaintText;
    }

    @Override
    protected void initParams() {
        mRequestParams.add(new BasicNameValuePair("id", String.valueOf(id)));
        mRequestParams.add(new BasicNameValuePair("complaintText", complaintText));
        super.initParams();
    }

    @Override
    protected Boolean parseJSON(JSONObject resultJSON) throws JSONException {
        parseJsonMeta(resultJSON.getJSONObject("meta"));
        // A response without a meta object throws JSONException instead of returning false.
        return !hasErrors();
    }

}
