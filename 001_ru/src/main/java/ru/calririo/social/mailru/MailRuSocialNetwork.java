/*
 * Authorizes against Mail.Ru with an implicit-grant URL and shares a link through the platform's
 * signed stream.share API. getShareParams builds the sorted, MD5-signed parameter list from the
 * current token, and publishMessage posts it. On error 200 the token is cleared. On error 102 the
 * refresh token is exchanged for new credentials, which are saved before the share is retried
 * once. A refresh reply missing any field, or a failed retry, also clears the token. HTTP client
 * exceptions are swallowed and yield false. mToken is cast to MailRuAccessToken throughout,
 * relying on the type the constructor passes.
 */
package ru.calririo.social.mailru;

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
import ru.calririo.utils.CryptUtils;
import ru.calririo.utils.NetworkUtil;

public class MailRuSocialNetwork extends BaseSocialNetwork {
    protected static final String TAG = MailRuSocialNetwork.class.getSimpleName();

    private static final String APP_ID = "YOUR_MAILRU_APP_ID";
    private static final String APP_KEY = "YOUR_MAILRU_APP_KEY";
    private static final String APP_SECRETKEY = "YOUR_MAILRU_SECRET_KEY";

    private static final String SCOPE = "stream";
    private static final String AUTHORIZE_URL = "https://connect.mail.ru/oauth/authorize" +
            "?client_id=%s&redirect_uri=%s&scope=%s" +
            "&response_type=token&display=mobile";
    private static final String REFRESH_URL = "https://appsmail.ru/oauth/token";
    private static final String SHARE_URL = "https://www.appsmail.ru/platform/api";

    public MailRuSocialNetwork(Context context, SharedPreferences prefs) {
        super(context, SocialNetworkConstants.SocialProvider.MAILRU, new MailRuAccessToken(), prefs);
    }

    @Override
    protected String getAuthorizationUrl() {
        return String.format(AUTHORIZE_URL, APP_ID,
                mProvider.getCallbackUri(), SCOPE);
    }

    @Override
    public boolean publishMessage(String message, String url) {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        JSONObject obj = null;
        try {
            obj = PVHttpClientManager.getInstance().executeRequest(
                    new PostJsonRequest(SHARE_URL, getShareParams(message, url)));
            if (!obj.has("error")) { // Success
                return true;
            }
            // code stays 0 when the error object or error_code is missing or malformed. 0 matches
            // neither branch below, so the token is kept and false is returned.
            int code = 0;
            try {
                JSONObject error = obj.getJSONObject("error");
                code = error.getInt("error_code");
            } catch (JSONException ignore) {
            }
            if (code == 200) {
                mToken.clear(mPrefs);
            } else if (code == 102) {
                // refresh the token and retry the share
                final List<NameValuePair> refreshParams = new ArrayList<NameValuePair>();
                // This is an OAuth refresh grant, with the app secret sent in the form body
                // alongside the stored refresh token.
                refreshParams.add(new BasicNameValuePair(
                        "refresh_token", ((MailRuAccessToken) mToken).getRefreshToken()));
                refreshParams.add(new BasicNameValuePair("grant_type", "refresh_token"));
                refreshParams.add(new BasicNameValuePair("client_id", APP_ID));
                refreshParams.add(new BasicNameValuePair("client_secret", APP_SECRETKEY));
                obj = PVHttpClientManager.getInstance().executeRequest(new PostJsonRequest(REFRESH_URL, refreshParams));
                // An error object, or any one of the four fields missing, clears the token rather
                // than saving partial credentials.
                if (obj.has("error")
                        || !obj.has("access_token")
                        || !obj.has("expires_in")
                        || !obj.has(MailRuAccessToken.KEY_USERID)
                        || !obj.has("refresh_token")) {
                    mToken.clear(mPrefs);
                } else {
                    // optLong reads expires_in in seconds; 3600 becomes now + 3,600,000 ms.
                    mToken.setAccessToken(obj.optString("access_token"));
                    ((MailRuAccessToken) mToken).setRefreshToken(obj.optString("refresh_token"));
                    ((MailRuAccessToken) mToken).setUserId(obj.optString(MailRuAccessToken.KEY_USERID));
                    ((MailRuAccessToken) mToken).setExpireIn((obj.optLong("expires_in") * 1000L)
                            + System.currentTimeMillis());
                    // The new credentials are persisted before the retry; if the retry fails,
                    // clear removes them again.
                    mToken.saveToSettings(mPrefs);

                    // Share params are rebuilt so the new session key and user id enter the
                    // signature. Only this single retry is made.
                    if (!PVHttpClientManager.getInstance().executeRequest(
                            new PostJsonRequest(SHARE_URL, getShareParams(message, url))).has("error")) {
                        return true;
                    } else {
                        mToken.clear(mPrefs);
                    }
                }
            }
        } catch (PVHttpClientException e) {
        }
        // Reached on an HTTP exception, on code 200, on an unhandled code, or after a failed
        // refresh or retry.
        return false;
    }

    @Override
    protected void clearCookies() {
        NetworkUtil.clearCookiesForDomain(mContext, "mail.ru");
        NetworkUtil.clearCookiesForDomain(mContext, ".mail.ru");
        NetworkUtil.clearCookiesForDomain(mContext, "https://mail.ru");
        NetworkUtil.clearCookiesForDomain(mContext, "https://.mail.ru");
    }

    @Override
    protected List<NameValuePair> getShareParams(String message, String url) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        // method, app_id, session_key, the optional user_text and url form the signed set.
        nameValuePairs.add(new BasicNameValuePair("method", "stream.share"));
        nameValuePairs.add(new BasicNameValuePair("app_id", APP_ID));
        nameValuePairs.add(new BasicNameValuePair("session_key", mToken.getAccessToken()));

        if (message != null) {
            nameValuePairs.add(new BasicNameValuePair("user_text", message));
        }
        nameValuePairs.add(new BasicNameValuePair("url", url));
        // Sorting must precede signing, because the signature concatenates the pairs in the sorted
        // order.
        NetworkUtil.sortNameValuePairs(nameValuePairs);

        // The signature input is the user id, then each name=value with no separators, then the
        // app key. For example, user 7, pairs a=1 and b=2, and key K hash the string "7a=1b=2K".
        StringBuilder signatureBase = new StringBuilder(((MailRuAccessToken) mToken).getUserId());

        for (NameValuePair nvp : nameValuePairs)
            signatureBase.append(nvp.getName()).append("=").append(nvp.getValue());
        signatureBase.append(APP_KEY);
        String sig = CryptUtils.getMD5Hash(signatureBase.toString());

        // sig is added after hashing, so it is not part of its own input and ends up last in the
        // list.
        nameValuePairs.add(new BasicNameValuePair("sig", sig));
        return nameValuePairs;
    }
}
