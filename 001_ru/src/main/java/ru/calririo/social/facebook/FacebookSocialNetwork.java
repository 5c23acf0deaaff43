/*
 * Builds Facebook's mobile OAuth implicit-grant URL and posts a message with a link to the user's
 * feed through the Graph API, using the token held by the base class. publishMessage sends the
 * share parameters as a POST and treats any response without an error object as success. For a set
 * of error codes it clears the stored token. HTTP client failures and malformed error objects both
 * end in false. clearCookies removes cookies for four spellings of the facebook.com domain.
 */
package ru.calririo.social.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.welviria.httpclient.PVHttpClientManager;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.request.PostJsonRequest;
import ru.calririo.social.common.BaseSocialNetwork;
import ru.calririo.social.common.SocialNetworkConstants;
import ru.calririo.utils.NetworkUtil;

public class FacebookSocialNetwork extends BaseSocialNetwork {

    protected static final String TAG = FacebookSocialNetwork.class.getSimpleName();
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String SCOPE = "publish_stream";
    private static final String AUTHORIZE_URL = "https://m.facebook.com/dialog/oauth"
            + "?client_id=%s"
            + "&redirect_uri=%s"
            + "&scope=%s"
            + "&response_type=token";
    private static final String SHARE_URL = "https://graph.facebook.com/me/feed";

    public FacebookSocialNetwork(Context context, SharedPreferences prefs) {
        super(context, SocialNetworkConstants.SocialProvider.FACEBOOK, new FacebookAccessToken(), prefs);
    }

    @Override
    protected String getAuthorizationUrl() {
        // The placeholders are filled in order: client id, the provider's callback URI, then
        // scope. response_type=token asks for the token directly in the redirect.
        return String.format(AUTHORIZE_URL, APP_ID, mProvider.getCallbackUri(), SCOPE);
    }

    @Override
    protected List<NameValuePair> getShareParams(String message, String url) {
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The token travels as a form parameter. message is optional and omitted when null, while
        // link is always added.
        nameValuePairs.add(new BasicNameValuePair(
                "access_token", mToken.getAccessToken()));
        if (message != null) {
            nameValuePairs.add(new BasicNameValuePair("message", message));
        }
        nameValuePairs.add(new BasicNameValuePair("link", url));
        return nameValuePairs;
    }

    @Override
    public boolean publishMessage(String message, String url) {
        boolean res = false;
        // A null url is rejected before any network work; a null message is allowed.
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        } else {
            try {
                JSONObject obj = PVHttpClientManager.getInstance().executeRequest(
                        new PostJsonRequest(SHARE_URL, getShareParams(message, url)));
                // Any response lacking an error key counts as success, whatever else it contains.
                if (!obj.has("error")) { // Success
                    res = true;
                } else {
                    try {
                        // If error is not an object or has no integer code, the JSONException is
                        // swallowed and the token is kept.
                        JSONObject error = obj.getJSONObject("error");
                        int code = error.getInt("code");
                        // these error codes invalidate the stored token
                        if ((code >= 200 && code <= 299)
                                || code == 102
                                || code == 190) {
                            mToken.clear(mPrefs);
                        }
                    } catch (JSONException ignore) {
                    }
                }
            } catch (PVHttpClientException e) {
            }
        }
        // res stays false on an HTTP client failure or on any error response, whether or not the
        // token was cleared.
        return res;
    }

    @Override
    protected void clearCookies() {
        NetworkUtil.clearCookiesForDomain(mContext, "facebook.com");
        NetworkUtil.clearCookiesForDomain(mContext, ".facebook.com");
        NetworkUtil.clearCookiesForDomain(mContext, "https://facebook.com");
        NetworkUtil.clearCookiesForDomain(mContext, "https://.facebook.com");
    }
}
