/*
 * Base for a provider's OAuth token state, holding the token string and its lifetime. Subclasses
 * decide how these are read from an auth Bundle and kept in SharedPreferences. Validity is judged
 * here from the two fields alone, and clear puts them back in the never-obtained state.
 */
package ru.calririo.social.common;

import android.content.SharedPreferences;
import android.os.Bundle;

public abstract class BaseAccessToken {

    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_EXPIRE_IN = "expires_in";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";

    public static final long INFINITE_EXPIRE_IN = 0;      // срок действия токена, 0 - значит бесконечный
    public static final long INVALID_EXPIRE_IN = -1000;   // некорректный токен, не получали еще токена

    protected String mAccessToken;
    protected long mExpireIn = INVALID_EXPIRE_IN;

    /**
     * A token whose expiry is INFINITE_EXPIRE_IN (0) still counts as valid; only a null token or
     * the INVALID_EXPIRE_IN marker (-1000) fails.
     */
    public boolean isAccessTokenValid() {
        return mAccessToken != null && mExpireIn != INVALID_EXPIRE_IN;
    }

    public abstract String getAccessToken();

    public abstract void setAccessToken(String mAccessToken);

    public abstract long getExpireIn();

    public abstract void setExpireIn(long mExpireIn);

    public abstract void parseFromBundle(Bundle values);

    public abstract void saveToSettings(SharedPreferences pref);

    public abstract void loadFromSettings(SharedPreferences pref);

    public void clear(SharedPreferences pref) {
        mAccessToken = null;
        mExpireIn = INVALID_EXPIRE_IN;
    }

}
