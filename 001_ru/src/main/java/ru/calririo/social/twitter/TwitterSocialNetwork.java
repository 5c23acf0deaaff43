/*
 * Connects the app to Twitter through the jtwitter OAuth client. Authorization runs in three
 * steps. GetAuthorizationUrlTask fetches the authorization URL in the background and opens it in a
 * SocialAuthDialog. PinCodeDialogListener then takes oauth_verifier from the redirect, and
 * AuthorizationTask trades it for an access token and secret that are saved. The same mOAuthClient
 * instance must carry through all three steps, because the verifier is applied to the client that
 * produced the URL; publishMessage later replaces it with a client built from the stored token.
 */
package ru.calririo.social.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.net.URI;
import java.util.List;

import ru.calririo.social.common.BaseSocialNetwork;
import ru.calririo.social.common.SocialAuthDialog;
import ru.calririo.social.common.SocialAuthDialogListener;
import ru.calririo.social.common.SocialAuthError;
import ru.calririo.social.common.SocialAuthListener;
import ru.calririo.social.common.SocialNetworkConstants;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.UI.DialogHelper;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;
import winterwell.jtwitter.TwitterException;

public class TwitterSocialNetwork extends BaseSocialNetwork {

    protected static final String TAG = TwitterSocialNetwork.class.getSimpleName();

    private static final String APP_KEY = "YOUR_TWITTER_APP_KEY";
    private static final String APP_SECRET = "YOUR_TWITTER_APP_SECRET";

    /**
     * Created when authorization starts and used by both background tasks; publishMessage
     * overwrites it.
     */
    private OAuthSignpostClient mOAuthClient;

    public TwitterSocialNetwork(Context context, SharedPreferences preferences) {
        super(context, SocialNetworkConstants.SocialProvider.TWITTER, new TwitterAccessToken(), preferences);
    }

    @Override
    public void authorize(final SocialAuthListener authListener) {
        authorize(authListener, new PinCodeDialogListener(authListener));
    }

    @Override
    protected void authorize(final SocialAuthListener authListener, final SocialAuthDialogListener dialogListener) {
        // A new client is made for each authorization, so state from an earlier attempt is not
        // carried over.
        mOAuthClient = new OAuthSignpostClient(APP_KEY, APP_SECRET, mProvider.getCallbackUri());

        // Getting the URL needs a network call, so the dialog is opened by GetAuthorizationUrlTask
        // and getAuthorizationUrl is not used here.
        new GetAuthorizationUrlTask(dialogListener).execute();
    }

    @Override
    protected void clearCookies() {
        NetworkUtil.clearCookiesForDomain(mContext, "twitter.com");
        NetworkUtil.clearCookiesForDomain(mContext, ".twitter.com");
        NetworkUtil.clearCookiesForDomain(mContext, "https://twitter.com");
        NetworkUtil.clearCookiesForDomain(mContext, "https://.twitter.com");
    }

    @Override
    protected String getAuthorizationUrl() {
        throw new IllegalStateException("method not implemented");
    }

    @Override
    public boolean publishMessage(String message, String url) {
        try {
            mOAuthClient = new OAuthSignpostClient(APP_KEY, APP_SECRET,
                    mToken.getAccessToken(), ((TwitterAccessToken) mToken).getAccessTokenSecret());
            new Twitter(null, mOAuthClient).setStatus(message == null ? url : message + " " + url);
            return true;
        } catch (TwitterException.E401 e) {
            mToken.clear(mPrefs);
            return false;
        } catch (TwitterException.Repetition e) {
            return true;
        } catch (TwitterException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    protected List<NameValuePair> getShareParams(String message, String url) {
        throw new IllegalStateException("method not implemented");
    }

    protected class PinCodeDialogListener extends BaseSocialNetwork.TokenDialogListener {

        public PinCodeDialogListener(SocialAuthListener authListener) {
            super(authListener);
        }

        @Override
        protected void handleResponse(Bundle values) {
            // The redirect's oauth_verifier parameter serves as the pin.
            String pin = values.getString("oauth_verifier");

            // If the redirect has no verifier, the stored token is cleared and the listener, if
            // any, is told of the failure.
            if (pin == null) {
                mToken.clear(mPrefs);
                if (mAuthListener != null) {
                    mAuthListener.onAuthFail("wrong session");
                }
            } else {
                new AuthorizationTask(mAuthListener, pin).execute();
            }
        }
    }

    private class AuthorizationTask extends AsyncTask<String, Void, Boolean> {

        private Dialog mSpinner;
        private SocialAuthListener mAuthListener;

        private String mPin;

        public AuthorizationTask(SocialAuthListener authListener, String pin) {
            mAuthListener = authListener;
            mPin = pin;
            mSpinner = DialogHelper.createProgressDialog(mContext, false);
        }

        @Override
        protected void onPreExecute() {
            mSpinner.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The verifier must go to the client that issued the authorization URL;
                // getAccessToken then returns the token at index 0 and the secret at index 1.
                mOAuthClient.setAuthorizationCode(mPin);
                String[] array = mOAuthClient.getAccessToken();

                mToken.setAccessToken(array[0]);
                ((TwitterAccessToken) mToken).setAccessTokenSecret(array[1]);
                // Every new Twitter token gets an expiry of 0.
                mToken.setExpireIn(0);

                // This check needs the secret set just above.
                if (mToken.isAccessTokenValid()) {
                    return true;
                }
            } catch (TwitterException e) {
                return false;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                mToken.saveToSettings(mPrefs);

                if (mAuthListener != null) {
                    mAuthListener.onAuthSucceed();
                }
            } else {
                // On failure the partly filled token is cleared before the listener is told, so
                // its three preference keys are removed.
                mToken.clear(mPrefs);
                if (mAuthListener != null) {
                    mAuthListener.onAuthFail("TODO");
                }
            }

            mSpinner.dismiss();
        }
    }

    /**
     * Fetches the authorization URL off the UI thread, then opens the login dialog with it or
     * reports the error to the dialog listener.
     */
    private class GetAuthorizationUrlTask extends AsyncTask<Void, Void, Boolean> {

        private Dialog mSpinner;
        private SocialAuthDialogListener mDialogListener;

        private String mUrl;
        private SocialAuthError mError;

        public GetAuthorizationUrlTask(SocialAuthDialogListener dialogListener) {
            mDialogListener = dialogListener;

            // The listener is required because onPostExecute passes it to the dialog on success
            // and calls onError on it on failure.
            if (mDialogListener == null) {
                throw new IllegalArgumentException("dialogListener cannot be null");
            }

            mSpinner = DialogHelper.createProgressDialog(mContext, false);
        }

        @Override
        protected void onPreExecute() {
            mSpinner.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                URI uri = mOAuthClient.authorizeUrl();
                mUrl = uri.toString();
            } catch (TwitterException e) {
                // The error is kept so onPostExecute can report it on the UI thread.
                mError = new SocialAuthError(null, e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The login dialog is created and shown on the UI thread, before the spinner is
                // dismissed.
                SocialAuthDialog dialog = new SocialAuthDialog(mContext, mUrl, mProvider, mDialogListener);
                dialog.show();
            } else {
                mDialogListener.onError(mError);
            }

            mSpinner.dismiss();
        }
    }

}
