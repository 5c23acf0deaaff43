/*
 * Runs the shared login flow for one social network. Construction loads the saved token from
 * preferences, and authorize opens a SocialAuthDialog on the subclass's authorization URL. The
 * inner TokenDialogListener turns the dialog's result into a stored or cleared token plus a
 * callback to the caller's SocialAuthListener. Subclasses supply the URL, cookie clearing and
 * publishing, and logout clears both the token and the cookies. The listener works on the outer
 * instance's token and preferences, so a finished dialog changes what isAuthorized reports.
 */
package ru.calririo.social.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.util.List;

import ru.calririo.social.common.SocialNetworkConstants.SocialProvider;

public abstract class BaseSocialNetwork {

    protected Context mContext;
    protected SocialProvider mProvider;
    protected BaseAccessToken mToken;

    // хранилище настроек SDK.
    protected SharedPreferences mPrefs;

    /**
     * The token is loaded at once, so accessToken must not be null, and isAuthorized reflects any
     * session already saved in prefs before authorize is ever called.
     */
    public BaseSocialNetwork(Context context, SocialProvider provider, BaseAccessToken accessToken, SharedPreferences prefs) {
        mContext = context;
        mProvider = provider;
        mPrefs = prefs;
        mToken = accessToken;
        mToken.loadFromSettings(mPrefs);
    }

    public boolean isAuthorized() {
        return mToken.isAccessTokenValid();
    }

    public void authorize() {
        authorize(null);
    }

    public void authorize(SocialAuthListener listener) {
        authorize(listener, new TokenDialogListener(listener));
    }

    /**
     * The dialog reports its outcome only through tokenListener, and without it the token would
     * never be parsed; the caller's auth listener, by contrast, may be null.
     */
    protected void authorize(SocialAuthListener listener, SocialAuthDialogListener tokenListener) {
        if (tokenListener == null)
            throw new IllegalArgumentException("dialogListener cannot be null");
        SocialAuthDialog dialog = new SocialAuthDialog(mContext, this.getAuthorizationUrl(), mProvider, tokenListener);
        dialog.show();
    }

    public void logout() {
        mToken.clear(mPrefs);
        clearCookies();
    }

    //@formatter:off
    protected abstract String getAuthorizationUrl();
    protected abstract void clearCookies();
    protected abstract List<NameValuePair> getShareParams(String message, String url);
    public abstract boolean publishMessage(String message, String url);
    //@formatter:on

    /**
     * Dialog listener that parses the received token, stores it on success or clears it otherwise, and notifies the
     * provided auth listener.
     */
    public class TokenDialogListener implements SocialAuthDialogListener {

        protected SocialAuthListener mAuthListener;

        public TokenDialogListener(SocialAuthListener listener) {
            mAuthListener = listener;
        }

        @Override
        public void onError(SocialAuthError error) {
            if (mAuthListener != null)
                mAuthListener.onAuthFail(error.getMessage());

        }

        @Override
        public void onComplete(Bundle values) {
            // Ensure any cookies set by the dialog are saved
            CookieSyncManager.getInstance().sync();
            handleResponse(values);
        }

        @Override
        public void onCancel() {
            if (mAuthListener != null)
                mAuthListener.onAuthCancel();
        }

        protected void handleResponse(Bundle values) {
            // The parsed values choose the branch: a valid token is saved to mPrefs and reported
            // as success, while anything else goes through clear(mPrefs) and is reported as a
            // failure with the text "wrong session".
            mToken.parseFromBundle(values);
            if (mToken.isAccessTokenValid()) {   // попытка открыть новую сессию была успешной

                // сохране токена в настройки
                mToken.saveToSettings(mPrefs);

                // Sending message that authentication succeeded
                if (mAuthListener != null)
                    mAuthListener.onAuthSucceed();
            } else {
                // очистка настроек (некорректный токен)
                mToken.clear(mPrefs);

                // Sendind message that authentication has failed
                if (mAuthListener != null)
                    mAuthListener.onAuthFail("wrong session");
            }

        }
    }

}
