/*
 * Posts a complaint about a forum message, sending its messageId and the complaint text, and
 * reports the outcome as a Boolean that is true when the response meta carries no errors.
 */
package ru.calririo.api.request;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;

public class ComplainForumMessageRequest extends WomanBasePostRequest<Boolean> {

    private int messageId;
    private String complaintText;

    public ComplainForumMessageRequest(int messageId, String complaintText) {
        super(ServerApiUrls.URL_WOMAN_API_COMPLAIN_FORUM_MESSAGE);

        this.messageId = messageId;
        this.complaintText = complaintText;
    }

    @Override
    protected void initParams() {
        mRequestParams.add(new BasicNameValuePair("messageId", String.valueOf(messageId)));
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
