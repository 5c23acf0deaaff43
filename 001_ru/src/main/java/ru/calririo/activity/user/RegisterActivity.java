/*
 * Runs registration in a web view and turns the server's success redirect into stored credentials.
 * The result starts as RESULT_CANCELED, so backing out reports failure to the caller.
 * overrideUrlLoading watches for the success callback prefix, strips it, decodes the query,
 * Base64-decodes userData into UTF-8 JSON, builds a UserProfile from its userProfile object,
 * attaches userToken, saves them and finishes with RESULT_OK. Any other URL goes to the base
 * class.
 */
package ru.calririo.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.activity.BaseWebViewActivity;
import ru.calririo.api.ServerApiUrls;
import ru.calririo.entity.UserProfile;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.SettingsUtils;

public class RegisterActivity extends BaseWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default result is CANCELED
		setResult(Activity.RESULT_CANCELED);

		// Clear all cookies for woman API servers
		NetworkUtil.clearWomanCookies();
	}

	@Override
	protected void loadContent() {
		mWebView.loadUrl(ServerApiUrls.URL_WOMAN_API_REGISTER);
	}

	public static void showActivityForResult(Activity act, int requestCode) {
		Intent register = new Intent(act, RegisterActivity.class);
		act.startActivityForResult(register, requestCode);
	}

	@Override
	protected boolean overrideUrlLoading(WebView view, String url) {
		boolean handled = false;
		// Registration is success
		// We got user profile and auth token
		if (url != null && url.startsWith(ServerApiUrls.URL_WOMAN_CALLBACK_REG_SUCCESS)) {
			// The prefix is removed and only the remaining query text is passed to decodeUrl.
			String query = url.replace(ServerApiUrls.URL_WOMAN_CALLBACK_REG_SUCCESS, "");
			Bundle params = NetworkUtil.decodeUrl(query);

			if (params.containsKey("userData")) {
				byte[] data = Base64.decode(params.getString("userData"), Base64.DEFAULT);
				String text;
				try {
					text = new String(data, "UTF-8");

					JSONObject responseJO = new JSONObject(text);
					Gson gson = new Gson();

					// Gson maps only the nested userProfile object; the token sits beside it in
					// the JSON and is set afterwards.
					UserProfile userProfile = gson.fromJson(
							responseJO.getJSONObject("userProfile").toString(),
							UserProfile.class);

					userProfile.setUserToken(responseJO.getString("userToken"));
					SettingsUtils.saveAuthCredentials(getApplicationContext(),
							userProfile);

					setResult(Activity.RESULT_OK);
					finish();
				} catch (UnsupportedEncodingException | JSONException e) {
					// Do nothing
				}
			}
			// The callback URL counts as handled even when userData is missing or bad.
			handled = true;
		} else {
			handled = super.overrideUrlLoading(view, url);
		}
		return handled;
	}

}
