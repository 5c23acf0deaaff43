/*
 * Holds a Mail.Ru OAuth session: access token, refresh token, user id and absolute expiry in
 * milliseconds. These are read from the authorization redirect bundle or from SharedPreferences
 * and written back under four keys. Validity requires the base checks plus a non-null refresh
 * token and user id; this override adds no expiry check. clear lets the base class clear its
 * state, nulls the two extra fields, and removes all four preference keys.
 */
package ru.calririo.social.mailru;

import android.content.SharedPreferences;
import android.os.Bundle;

import ru.calririo.social.common.BaseAccessToken;

public class MailRuAccessToken extends BaseAccessToken {
    /**
     * Public because MailRuSocialNetwork reads the same key from the refresh response. It is also
     * the bundle key for the user id.
     */
    public static final String KEY_USERID = "x_mailru_vid";
    private static final String MAILRU_ACCESS_TOKEN = "mailru_access_token";
    private static final String MAILRU_REFRESH_TOKEN = "mailru_refresh_token";
    private static final String MAILRU_USERID = "mailru_userid";
    private static final String MAILRU_EXPIRE_IN = "mailru_expire_in";
    /**
     * MailRuSocialNetwork exchanges this for new credentials after share error 102.
     */
    protected String mRefreshToken;

    /**
     * MailRuSocialNetwork uses this as the start of the signature string for share requests.
     */
    protected String mUserId;

    @Override
    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public void setAccessToken(String token) {
        this.mAccessToken = token;
    }

    @Override
    public long getExpireIn() {
        return mExpireIn;
    }

    @Override
    public void setExpireIn(long tokenExpire) {
        this.mExpireIn = tokenExpire;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    @Override
    public boolean isAccessTokenValid() {
        return super.isAccessTokenValid()
                && mRefreshToken != null && mUserId != null;
    }

    @Override
    public void clear(SharedPreferences preferences) {
        super.clear(preferences);
        mRefreshToken = null;
        mUserId = null;

        preferences.edit()
                .remove(MAILRU_ACCESS_TOKEN)
                .remove(MAILRU_REFRESH_TOKEN)
                .remove(MAILRU_USERID)
                .remove(MAILRU_EXPIRE_IN)
                .commit();
    }

    @Override
    public void parseFromBundle(Bundle bundle) {
        mAccessToken = bundle.getString("access_token");
        mRefreshToken = bundle.getString("refresh_token");
        mUserId = bundle.getString(KEY_USERID);
        try {
            // Seconds are converted to absolute ms, so "86400" gives now + 86,400,000. A missing
            // or non-numeric value gives -1000.
            mExpireIn =
                    Long.parseLong(bundle.getString("expires_in")) * 1000L
                            + System.currentTimeMillis();
        } catch (NumberFormatException e) {
            mExpireIn = -1000L;
        }
    }

    @Override
    public void loadFromSettings(SharedPreferences preferences) {
        mAccessToken = preferences.getString(MAILRU_ACCESS_TOKEN, null);
        mRefreshToken = preferences.getString(MAILRU_REFRESH_TOKEN, null);
        mUserId = preferences.getString(MAILRU_USERID, null);
        // -1000 marks a never-stored expiry, matching the parse fallback.
        mExpireIn = preferences.getLong(MAILRU_EXPIRE_IN, -1000L);
    }

    @Override
    public void saveToSettings(SharedPreferences preferences) {
        preferences.edit()
                .putString(MAILRU_ACCESS_TOKEN, mAccessToken)
                .putString(MAILRU_REFRESH_TOKEN, mRefreshToken)
                .putString(MAILRU_USERID, mUserId)
                .putLong(MAILRU_EXPIRE_IN, mExpireIn)
                .commit();
    }
}
