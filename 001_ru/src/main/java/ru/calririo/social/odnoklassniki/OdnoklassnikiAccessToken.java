/*
 * Holds the access token, refresh token and expiry value for the Odnoklassniki login and persists
 * them in SharedPreferences. loadFromSettings, saveToSettings and clear all use the same three
 * keys, so a token saved in one session is read back in the next. The token counts as valid only
 * when the base check passes and a refresh token is also present.
 */
package ru.calririo.social.odnoklassniki;

import android.content.SharedPreferences;
import android.os.Bundle;

import ru.calririo.social.common.BaseAccessToken;

public class OdnoklassnikiAccessToken extends BaseAccessToken {

    private static final String ODNOKLASSNIKI_ACCESS_TOKEN = "odnoklassniki_access_token";
    private static final String ODNOKLASSNIKI_REFRESH_TOKEN = "odnoklassniki_refresh_token";
    private static final String ODNOKLASSNIKI_EXPIRE_IN = "odnoklassniki_expire_in";

    /**
     * Refresh token returned with the access token; publishMessage sends it to get a new access
     * token after an expired session.
     */
    protected String mRefreshToken;

    @Override
    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    @Override
    public long getExpireIn() {
        return mExpireIn;
    }

    @Override
    public void setExpireIn(long tokenExpire) {
        mExpireIn = tokenExpire;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    @Override
    public boolean isAccessTokenValid() {
        boolean valid = super.isAccessTokenValid();
        // A token loaded without its refresh token fails this check even when the base check
        // passes.
        return valid && (mRefreshToken != null);
    }

    @Override
    public void parseFromBundle(Bundle bundle) {
        throw new IllegalStateException("method not implemented");
    }

    @Override
    public void loadFromSettings(SharedPreferences prefs) {
        mAccessToken = prefs.getString(ODNOKLASSNIKI_ACCESS_TOKEN, null);
        mRefreshToken = prefs.getString(ODNOKLASSNIKI_REFRESH_TOKEN, null);
        // A missing expiry key yields -1000 rather than 0.
        mExpireIn = prefs.getLong(ODNOKLASSNIKI_EXPIRE_IN, -1000);
    }

    @Override
    public void saveToSettings(SharedPreferences prefs) {
        // commit writes synchronously, so the values are stored before this method returns.
        prefs.edit()
                .putString(ODNOKLASSNIKI_ACCESS_TOKEN, mAccessToken)
                .putString(ODNOKLASSNIKI_REFRESH_TOKEN, mRefreshToken)
                .putLong(ODNOKLASSNIKI_EXPIRE_IN, mExpireIn)
                .commit();
    }

    @Override
    public void clear(SharedPreferences prefs) {
        super.clear(prefs);

        // Reset in memory after the base clear; the three preference keys are removed separately
        // below.
        mRefreshToken = null;

        prefs.edit()
                .remove(ODNOKLASSNIKI_ACCESS_TOKEN)
                .remove(ODNOKLASSNIKI_REFRESH_TOKEN)
                .remove(ODNOKLASSNIKI_EXPIRE_IN)
                .commit();
    }

}
