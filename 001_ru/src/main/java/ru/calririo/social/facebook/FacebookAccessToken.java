/*
 * Holds a Facebook access token and its absolute expiry time in milliseconds, filled either from
 * an OAuth redirect bundle or from SharedPreferences, and written back to or removed from the same
 * two preference keys. Validity adds an expiry check to whatever the base class checks. The -1000
 * fallback for an unparsable or never-saved expiry lies before any current time, so such a token
 * reads as invalid.
 */
package ru.calririo.social.facebook;

import android.content.SharedPreferences;
import android.os.Bundle;

import ru.calririo.social.common.BaseAccessToken;

public class FacebookAccessToken extends BaseAccessToken {
    private static final String FB_ACCESS_TOKEN = "facebook_access_token";
    private static final String FB_EXPIRE_IN = "facebook_expire_in";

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

	@Override
	public boolean isAccessTokenValid() {
        return super.isAccessTokenValid() && System.currentTimeMillis() < mExpireIn;
	}

    @Override
    public void parseFromBundle(Bundle bundle) {
        mAccessToken = bundle.getString("access_token");
        try {
            // expires_in arrives in seconds, so "3600" becomes now + 3,600,000 ms. A missing value
            // also lands in the catch, because parsing null throws NumberFormatException.
            mExpireIn =
                    Long.parseLong(bundle.getString("expires_in")) * 1000L
                            + System.currentTimeMillis();
        } catch (NumberFormatException e) {
            mExpireIn = -1000L;
        }
    }

    @Override
    public void loadFromSettings(SharedPreferences preferences) {
        mAccessToken = preferences.getString(FB_ACCESS_TOKEN, null);
        // The -1000 default matches the parse fallback, so a never-saved expiry fails the validity
        // check.
        mExpireIn = preferences.getLong(FB_EXPIRE_IN, -1000L);
    }

    @Override
    public void saveToSettings(SharedPreferences preferences) {
        preferences.edit()
                .putString(FB_ACCESS_TOKEN, mAccessToken)
                .putLong(FB_EXPIRE_IN, mExpireIn)
                .commit();
    }

    @Override
    public void clear(SharedPreferences preferences) {
        // The base state is cleared first, then both stored keys are dropped; commit writes
        // synchronously.
        super.clear(preferences);
        preferences.edit()
                .remove(FB_ACCESS_TOKEN)
                .remove(FB_EXPIRE_IN)
                .commit();
    }
}
