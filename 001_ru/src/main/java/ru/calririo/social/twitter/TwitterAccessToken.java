/*
 * Stores the OAuth access token, its secret and an expiry value for the Twitter login, saving and
 * restoring them through SharedPreferences under three fixed keys shared by load, save and clear.
 * A token counts as valid only when the base check passes and the secret is present, since
 * publishMessage builds its OAuth client from both.
 */
package ru.calririo.social.twitter;

import android.content.SharedPreferences;
import android.os.Bundle;

import ru.calririo.social.common.BaseAccessToken;

public class TwitterAccessToken extends BaseAccessToken {

    private static final String TWITTER_ACCESS_TOKEN = "twitter_access_token";
    private static final String TWITTER_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
    private static final String TWITTER_EXPIRE_IN = "twitter_expire_in";

    /**
     * Secret paired with the access token; AuthorizationTask sets it and publishMessage reads it.
     */
    protected String mAccessTokenSecret;

    @Override
    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public String getAccessTokenSecret() {
        return mAccessTokenSecret;
    }

    public void setAccessTokenSecret(String accessTokenSecret) {
        mAccessTokenSecret = accessTokenSecret;
    }

    @Override
    public long getExpireIn() {
        return mExpireIn;
    }

    @Override
    public void setExpireIn(long tokenExpire) {
        mExpireIn = tokenExpire;
    }

    @Override
    public boolean isAccessTokenValid() {
        boolean valid = super.isAccessTokenValid();
        return valid && (mAccessTokenSecret != null);
    }

    @Override
    public void parseFromBundle(Bundle bundle) {
    }

    @Override
    public void loadFromSettings(SharedPreferences prefs) {
        mAccessToken = prefs.getString(TWITTER_ACCESS_TOKEN, null);
        mAccessTokenSecret = prefs.getString(TWITTER_ACCESS_TOKEN_SECRET, null);
        // A missing expiry key yields -1000 rather than 0.
        mExpireIn = prefs.getLong(TWITTER_EXPIRE_IN, -1000);
    }

    @Override
    public void saveToSettings(SharedPreferences prefs) {
        // commit writes synchronously, so the values are stored before this method returns.
        prefs.edit()
                .putString(TWITTER_ACCESS_TOKEN, mAccessToken)
                .putString(TWITTER_ACCESS_TOKEN_SECRET, mAccessTokenSecret)
                .putLong(TWITTER_EXPIRE_IN, mExpireIn)
                .commit();
    }

    @Override
    public void clear(SharedPreferences prefs) {
        super.clear(prefs);

        // The secret is reset here, after whatever the base clear resets, and its key is removed
        // from the preferences below.
        mAccessTokenSecret = null;

        prefs.edit()
                .remove(TWITTER_ACCESS_TOKEN)
                .remove(TWITTER_ACCESS_TOKEN_SECRET)
                .remove(TWITTER_EXPIRE_IN)
                .commit();
    }

}
