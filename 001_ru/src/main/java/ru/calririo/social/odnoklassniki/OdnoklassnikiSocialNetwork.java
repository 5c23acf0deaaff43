/*
 * Connects the app to Odnoklassniki. An OAuth web dialog yields an authorization code, which
 * AuthorizationTask exchanges in the background for access and refresh tokens that are then
 * stored. publishMessage posts a link through the share API with parameters signed in
 * getShareParams. On an expired-session error it renews the access token with the refresh token
 * and retries once. An invalid-session error, a failed renewal or a failed retry clears the stored
 * token. The inherited token, preferences and context fields are shared by the dialog listener,
 * the task and the publish path.
 */
package ru.calririo.social.odnoklassniki;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.welviria.httpclient.PVHttpClientManager;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.request.PostJsonRequest;
import ru.calririo.social.common.BaseSocialNetwork;
import ru.calririo.social.common.SocialAuthListener;
import ru.calririo.social.common.SocialNetworkConstants;
import ru.calririo.utils.CryptUtils;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.UI.DialogHelper;

public class OdnoklassnikiSocialNetwork extends BaseSocialNetwork {

    protected static final String TAG = OdnoklassnikiSocialNetwork.class.getSimpleName();

    private static final String SHARE_URL = "https://api.odnoklassniki.ru/api/share/addLink";
    private static final String REFRESH_URL = "https://api.odnoklassniki.ru/oauth/token.do";

    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_SECRETKEY = "YOUR_APP_SECRET_KEY";
    private static final String APP_PUBLICKEY = "YOUR_APP_PUBLIC_KEY";

    private static final String AUTHORIZE_URL = "https://odnoklassniki.ru/oauth/authorize?" +
            "client_id=%s&redirect_uri=%s&scope=%s&response_type=code&layout=m";
    /**
     * Both permissions go in one scope parameter, separated by a semicolon.
     */
    private static final String SCOPE = "VALUABLE ACCESS;PUBLISH TO STREAM";

    public OdnoklassnikiSocialNetwork(Context context, SharedPreferences preferences) {
        super(context, SocialNetworkConstants.SocialProvider.ODNOKLASSNIKI, new OdnoklassnikiAccessToken(), preferences);
    }

    @Override
    public void authorize(final SocialAuthListener authListener) {
        // This listener expects a code in the redirect, so the flow continues in
        // CodeDialogListener.handleResponse.
        authorize(authListener, new CodeDialogListener(authListener));
    }

    @Override
    public boolean publishMessage(String message, String url) {
        // A null url is rejected up front because linkUrl is always part of the signed share
        // parameters.
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }

        try {
            JSONObject json = PVHttpClientManager.getInstance().executeRequest(
                    new PostJsonRequest(SHARE_URL, getShareParams(message, url)));

            // Success is judged only by the absence of error_code in the response JSON; no other
            // field is checked.
            boolean shared = !json.has("error_code");
            if (shared) {
                return true;
            } else {
                int errorCode = json.optInt("error_code");
                if (errorCode == 200) { // invalid session
                    mToken.clear(mPrefs);
                    return false;
                } else if (errorCode == 102) { // expired session
                    // The refresh request carries the stored refresh token plus the app id and
                    // secret and is posted to the token endpoint.
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair(
                            "refresh_token", ((OdnoklassnikiAccessToken) mToken).getRefreshToken()));
                    params.add(new BasicNameValuePair("grant_type", "refresh_token"));
                    params.add(new BasicNameValuePair("client_id", APP_ID));
                    params.add(new BasicNameValuePair("client_secret", APP_SECRETKEY));

                    json = PVHttpClientManager.getInstance().executeRequest(new PostJsonRequest(REFRESH_URL, params));
                    shared = !json.has("error_code");
                    // Only the access token is replaced; the refresh token and expiry are saved as
                    // they were.
                    if (shared && json.has("access_token")) {
                        mToken.setAccessToken(json.optString("access_token"));
                        mToken.saveToSettings(mPrefs);

                        // The retry builds fresh share parameters, so the signature is computed
                        // with the new access token.
                        json = PVHttpClientManager.getInstance().executeRequest(
                                new PostJsonRequest(SHARE_URL, getShareParams(message, url)));
                        if (!json.has("error_code")) {
                            return true;
                        } else {
                            // A second failure after a successful refresh also drops the stored
                            // token.
                            mToken.clear(mPrefs);
                        }
                    } else {
                        mToken.clear(mPrefs);
                    }
                }
            }
        } catch (PVHttpClientException e) {
        }

        // Reached for an unrecognised error code, for every path that cleared the token and for
        // any request exception.
        return false;
    }

    @Override
    protected void clearCookies() {
        // Four spellings of the domain are cleared: host-only and with https, each with and
        // without the leading dot.
        NetworkUtil.clearCookiesForDomain(mContext, "odnoklassniki.ru");
        NetworkUtil.clearCookiesForDomain(mContext, ".odnoklassniki.ru");
        NetworkUtil.clearCookiesForDomain(mContext, "https://odnoklassniki.ru");
        NetworkUtil.clearCookiesForDomain(mContext, "https://.odnoklassniki.ru");
    }

    @Override
    protected String getAuthorizationUrl() {
        // The same callback uri is sent as redirect_uri when AuthorizationTask exchanges the code;
        // both read it from the provider.
        String callbackUrl = mProvider.getCallbackUri();
        return String.format(AUTHORIZE_URL, APP_ID, callbackUrl, SCOPE);
    }

    @Override
    protected List<NameValuePair> getShareParams(String message, String url) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("application_key", APP_PUBLICKEY));
        if (message != null) {
            nameValuePairs.add(new BasicNameValuePair("comment", message));
        }
        nameValuePairs.add(new BasicNameValuePair("linkUrl", url));

        // The signing string is built only after this sort, so it follows the order
        // sortNameValuePairs leaves rather than the insertion order.
        NetworkUtil.sortNameValuePairs(nameValuePairs);
        // Pairs are joined as name=value with no separator, e.g. a=1 and b=2 give a=1b=2.
        StringBuilder sb = new StringBuilder();
        for (NameValuePair nameValuePair: nameValuePairs) {
            sb.append(nameValuePair.getName()).append("=").append(nameValuePair.getValue());
        }

        // access_token and sig are added after the string is built, so neither is part of what is
        // signed.
        nameValuePairs.add(new BasicNameValuePair("access_token", mToken.getAccessToken()));
        // sig is MD5(signing string + MD5(access token + app secret)), with both hashes from
        // CryptUtils.getMD5Hash.
        nameValuePairs.add(new BasicNameValuePair("sig",
                CryptUtils.getMD5Hash(sb.toString() + CryptUtils.getMD5Hash(mToken.getAccessToken() + APP_SECRETKEY))));

        return nameValuePairs;
    }

    /**
     * Receives the redirect parameters from the auth dialog and starts the code exchange.
     */
    protected class CodeDialogListener extends BaseSocialNetwork.TokenDialogListener {

        public CodeDialogListener(SocialAuthListener authListener) {
            super(authListener);
        }

        @Override
        protected void handleResponse(Bundle values) {
            String sessionCode = values.getString("code");

            // If the redirect carries no code, the stored token is cleared and the listener, if
            // any, is told of the failure.
            if (sessionCode == null) {
                mToken.clear(mPrefs);
                if (mAuthListener != null) {
                    mAuthListener.onAuthFail("wrong session");
                }
            } else {
                // The code exchange runs off the UI thread in AuthorizationTask.
                new AuthorizationTask(mAuthListener, sessionCode).execute();
            }
        }
    }

    /**
     * Exchanges the authorization code for tokens on a worker thread while a progress dialog is
     * shown; the dialog is created in the constructor from the outer context.
     */
    private class AuthorizationTask extends AsyncTask<String, Void, Boolean> {

        private Dialog mSpinner;
        private SocialAuthListener mAuthListener;

        private String mCode;

        public AuthorizationTask(SocialAuthListener authListener, String code) {
            mAuthListener = authListener;
            mCode = code;
            mSpinner = DialogHelper.createProgressDialog(mContext, false);
        }

        @Override
        protected void onPreExecute() {
            mSpinner.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Uses a new plain HTTP client, not the shared manager used by publishMessage, and
            // parses the response by hand.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(REFRESH_URL);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("code", mCode));
                nameValuePairs.add(new BasicNameValuePair("redirect_uri", mProvider.getCallbackUri()));
                nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
                nameValuePairs.add(new BasicNameValuePair("client_id", APP_ID));
                nameValuePairs.add(new BasicNameValuePair("client_secret", APP_SECRETKEY));
                // The parameters are posted as a url-encoded form.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);

                String responseStr = EntityUtils.toString(response.getEntity());
                JSONObject jo = new JSONObject(responseStr);
                // getString throws JSONException when a key is missing, so a response lacking
                // access_token or refresh_token, or one that is not JSON, ends as failure.
                mToken.setAccessToken(jo.getString("access_token"));
                ((OdnoklassnikiAccessToken) mToken).setRefreshToken(jo.getString("refresh_token"));
                // Every new token gets an expiry of 0.
                mToken.setExpireIn(0);

                // This check needs the refresh token set just above, as
                // OdnoklassnikiAccessToken.isAccessTokenValid requires it.
                if (!mToken.isAccessTokenValid()) {
                    return false;
                }
            } catch (ClientProtocolException e) {
                return false;
            } catch (IOException e) {
                return false;
            } catch (JSONException e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Tokens are persisted only on success, on the UI thread.
            if (success) {
                mToken.saveToSettings(mPrefs);

                if (mAuthListener != null) {
                    mAuthListener.onAuthSucceed();
                }
            } else {
                if (mAuthListener != null) {
                    mAuthListener.onAuthFail("TODO");
                }
            }

            // The spinner is dismissed on both outcomes, after the listener has been called.
            mSpinner.dismiss();
        }
    }

}
