/*
 * Network helpers: a connectivity check, parsing of query and fragment strings into Bundles, a
 * User-Agent string, and identifying headers and cookies for the magazine site's WebView. It also
 * sorts request parameters by name and clears cookies by expiring each one. The device id from
 * DeviceUtils.getUUID and the user token from SettingsUtils are sent both as headers and as
 * cookies.
 */
package ru.calririo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.calririo.WomanApp;

public class NetworkUtil {

	protected static final String TAG = "Utils";

	/**
	 * Проверка наличия подключения к сети
	 * @return true if network connected
	 */
	public static boolean isNetworkAvailable() {
		boolean connected = false;
		// Returns false when the application instance is not set yet.
		if (WomanApp.getInstance() != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) WomanApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
		return connected;
	}

	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			// A pair without exactly two parts is stored with the value " ". E.g. "a=1&b=&x=1=2"
			// gives a="1", b=" " (the trailing empty part is dropped by split) and x=" ".
			String[] array = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				if (v.length == 2) {
					params.putString(URLDecoder.decode(v[0]), URLDecoder.decode(v[1]));
				} else {
					params.putString(URLDecoder.decode(v[0]), " ");
				}
			}
		}
		return params;
	}

	public static String getUserAgent() {
		int version = WomanApp.getInstance().getVersionCode();
		// E.g. density 2.0 gives "Scale/2.00". Both %d and %.2f use the default locale's digits
		// and decimal separator.
		return String.format("WomanRU/%d (%s %s; Android %s; Scale/%.2f)", version, Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, WomanApp.getInstance().getResources().getDisplayMetrics().density);
	}

	@SuppressWarnings("deprecation")
	public static Map<String, String> getWomanWebViewHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		// AuthorId is always sent; UserToken is added only when it is non-empty.
		headers.put("AuthorId", DeviceUtils.getUUID());
		String userToken = SettingsUtils.getUserToken(WomanApp.getInstance());
		if (!TextUtils.isEmpty(userToken)) {
			headers.put("UserToken", userToken);
		}
		return headers;
	}

	@SuppressWarnings("deprecation")
	public static void setCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		// Mirrors the headers as cookies on the site's www address, so pages loaded without the
		// custom headers still carry the ids.
		cookieManager.setCookie("http://www.magazine.example", "AuthorId=" + DeviceUtils.getUUID());
		String userToken = SettingsUtils.getUserToken(WomanApp.getInstance());
		if (!TextUtils.isEmpty(userToken)) {
			cookieManager.setCookie("http://www.magazine.example", "UserToken=" + userToken);
		}
	}

	public static Bundle parseUrl(String url) {
		try {
			URI u = new URI(url);
			Bundle b = decodeUrl(u.getQuery());
			// Fragment keys are added after query keys, so a same-named fragment value wins.
			// Implicit-grant OAuth redirects carry their token in the fragment.
			b.putAll(decodeUrl(u.getFragment()));
			return b;
		} catch (URISyntaxException e) {
			// A malformed URL yields an empty Bundle rather than an exception.
			return new Bundle();
		}
	}

	public static void sortNameValuePairs(List<NameValuePair> params) {
		// Sorts in place by case-sensitive name order; Collections.sort is stable, so pairs with
		// equal names keep their order.
		Collections.sort(params, new Comparator<NameValuePair>() {
			public int compare(NameValuePair object1, NameValuePair object2) {
				return object1.getName().compareTo(object2.getName());
			}
		});
	}

	/**
	 * Clear cookies for domain
	 */
	@SuppressWarnings("deprecation")
	public static void clearCookiesForDomain(Context context, String domain) {

		// Creating the sync manager and syncing before reading makes getCookie see the current
		// store on older WebView versions.
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
		cookieSyncManager.sync();

		CookieManager cookieManager = CookieManager.getInstance();

		String cookieString = cookieManager.getCookie(domain);
		if (cookieString != null) {
			final String[] webCookies = cookieString.split(";");
			for (String cookie : webCookies) {
				// Keeps only the cookie name, resets it with an empty value and a past expiry, and
				// removeExpiredCookie then drops all of them.
				String cookieValues[] = cookie.split("=");
				if (cookieValues.length > 0) {
					cookie = cookieValues[0].trim() + "=" + ";expires=Sat, 1 Jan 2000 00:00:01 UTC;";
					cookieManager.setCookie(domain, cookie);
				}
			}
			cookieManager.removeExpiredCookie();
		}
	}

	/**
	 * Clear cookies of all site domains
	 */
	public static void clearWomanCookies() {
		// Each site host is cleared in its bare, dot-prefixed, https and https dot-prefixed forms,
		// matching the keys the cookie store may use.
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), ".magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "https://magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "https://.magazine.example");

		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "www.magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), ".www.magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "https://www.magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "https://.www.magazine.example");

		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "staging.magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), ".staging.magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "https://staging.magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "https://.staging.magazine.example");

		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "develop.magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), ".develop.magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "https://develop.magazine.example");
		NetworkUtil.clearCookiesForDomain(WomanApp.getInstance(), "https://.develop.magazine.example");
	}
}
