/*
 * Token that reports itself valid whatever its fields hold. Parsing, loading and saving do
 * nothing, so mAccessToken and mExpireIn change only through the setters, and clear defers
 * entirely to the base class.
 */
package ru.calririo.social.lineit;

import android.content.SharedPreferences;
import android.os.Bundle;

import ru.calririo.social.common.BaseAccessToken;

public class LineItAccessToken extends BaseAccessToken {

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
		// Returns true even when nothing was ever set, without consulting the base checks.
		return true;
	}

    @Override
    public void parseFromBundle(Bundle bundle) {

    }

    @Override
    public void loadFromSettings(SharedPreferences preferences) {

    }

    @Override
    public void saveToSettings(SharedPreferences preferences) {

    }

    @Override
    public void clear(SharedPreferences preferences) {
        super.clear(preferences);
    }
}
