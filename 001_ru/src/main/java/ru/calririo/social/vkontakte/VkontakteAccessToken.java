/*
 * Holds a VKontakte access token and its absolute expiry time in epoch milliseconds. It is filled
 * either from the OAuth response parameters in a Bundle or from SharedPreferences, and
 * saveToSettings writes it back. An expiry of 0 means the token never expires. An expiry of -1000
 * marks a missing or unreadable expiry, so isAccessTokenValid reports false.
 */
package ru.calririo.social.vkontakte;

import android.content.SharedPreferences;
import android.os.Bundle;

import ru.calririo.social.common.BaseAccessToken;

public class VkontakteAccessToken extends BaseAccessToken {

	private static final String VK_ACCESS_TOKEN = "vkontakte_access_token";
	private static final String VK_EXPIRE_IN = "vkontakte_expire_in";

	@Override
	public String getAccessToken() {
		return mAccessToken;
	}

	@Override
	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	@Override
	public long getExpireIn() {
		return mExpireIn;
	}

	@Override
	public void setExpireIn(long expireIn) {
		mExpireIn = expireIn;
	}

	@Override
	public boolean isAccessTokenValid() {
		// A token is valid only while the current time is before the expiry or the expiry is 0.
		// The -1000 marker is always in the past, so it fails this check.
		return super.isAccessTokenValid() && (System.currentTimeMillis() < mExpireIn || mExpireIn == 0);
	}

	@Override
	public void parseFromBundle(Bundle values) {
		mAccessToken = values.getString("access_token");
		try {
			// Long.parseLong also throws NumberFormatException when the "expires_in" key is absent
			// (null), so that case takes the -1000 branch too.
			mExpireIn = Long.parseLong(values.getString("expires_in"));
			if (mExpireIn != 0) {
				// Treats expires_in as seconds and converts it to an absolute time, e.g. 86400
				// becomes now + 86,400,000 ms. A value of 0 is kept as "no expiry".
				mExpireIn = mExpireIn * 1000 + System.currentTimeMillis();
			}
		} catch (NumberFormatException nfe) {
			mExpireIn = -1000;
		}
	}

	@Override
	public void loadFromSettings(SharedPreferences settings) {
		mAccessToken = settings.getString(VK_ACCESS_TOKEN, null);
		// With nothing stored, the token is null and the expiry is -1000, so a fresh install reads
		// as expired.
		mExpireIn = settings.getLong(VK_EXPIRE_IN, -1000);
	}

	@Override
	public void saveToSettings(SharedPreferences settings) {
		settings.edit().putString(VK_ACCESS_TOKEN, mAccessToken).putLong(VK_EXPIRE_IN, mExpireIn).commit();
	}

	@Override
	public void clear(SharedPreferences settings) {
		// Runs the base clearing first, then removes both keys this class writes.
		super.clear(settings);
		settings.edit().remove(VK_ACCESS_TOKEN).remove(VK_EXPIRE_IN).commit();
	}
}
