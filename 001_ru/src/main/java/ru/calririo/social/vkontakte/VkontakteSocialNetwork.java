/*
 * Posts a message with a link attachment to the user's VKontakte wall through the wall.post
 * method, using the token held by the base class. The base class is given the OAuth page address
 * by getAuthorizationUrl and the request parameters by getShareParams. publishMessage sends them
 * through the shared HTTP client manager and reads the JSON response. Error codes 5, 7 and 214
 * clear the stored token from the preferences.
 */
package ru.calririo.social.vkontakte;

import android.content.Context;
import android.content.SharedPreferences;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.welviria.httpclient.PVHttpClientManager;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.request.PostJsonRequest;
import ru.calririo.social.common.BaseSocialNetwork;
import ru.calririo.social.common.SocialNetworkConstants;
import ru.calririo.utils.NetworkUtil;

public class VkontakteSocialNetwork extends BaseSocialNetwork {

	protected static final String TAG = VkontakteSocialNetwork.class.getSimpleName();

	private static final String APP_ID = "YOUR_VK_APP_ID";
	private static final String SHARE_URL = "https://api.vk.com/method/wall.post"; //&access_token=&message=&attachments=
	private static final String AUTHORIZE_URL = "https://oauth.vk.com/authorize?client_id=%s&redirect_uri=%s&scope=%s&response_type=token";
	private static final String SCOPE = "wall,offline";

	public VkontakteSocialNetwork(Context context, SharedPreferences prefs) {
		super(context, SocialNetworkConstants.SocialProvider.VKONTAKTE, new VkontakteAccessToken(), prefs);
	}

	@Override
	public boolean publishMessage(String message, String link) {

		// The link is required because it is always sent as the "attachments" parameter. The
		// message may be null.
		if(link == null) throw new IllegalArgumentException("url is null");

		boolean result = false;

		try {
			JSONObject response = PVHttpClientManager.getInstance().executeRequest(
					new PostJsonRequest(SHARE_URL, getShareParams(message, link)));

			// Any "error" object makes the result false. Only codes 5, 7 and 214 also clear the
			// token. Other codes, an unreadable error body, or a client exception just return
			// false.
			if (response.has("error")) {
				try {
					int error_code = response.getJSONObject("error").getInt("error_code");
					switch (error_code) {
						case 5:
						case 7:
						case 214:
							mToken.clear(mPrefs);
					}
				} catch (JSONException e) {}
			} else {
				result = true;
			}
		} catch (PVHttpClientException e) {}

		return result;
	}

	@Override
	protected void clearCookies() {
		// Clears cookies stored under the bare host, the dot-prefixed host and their https forms,
		// so whichever key the cookie store used is covered.
		NetworkUtil.clearCookiesForDomain(mContext, "vk.com");
		NetworkUtil.clearCookiesForDomain(mContext, ".vk.com");
		NetworkUtil.clearCookiesForDomain(mContext, "https://vk.com");
		NetworkUtil.clearCookiesForDomain(mContext, "https://.vk.com");
	}

	@Override
	protected String getAuthorizationUrl() {
		// Fills the client id, the provider's callback URI and the "wall,offline" scope.
		// response_type=token asks for the token directly in the redirect.
		return String.format(AUTHORIZE_URL, APP_ID, mProvider.getCallbackUri(), SCOPE);
	}

	@Override
	protected List<NameValuePair> getShareParams(String message, String link) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("access_token", mToken.getAccessToken()));
		if (message != null) {
			params.add(new BasicNameValuePair("message", message));
		}
		// Added after the optional message, so a null message simply leaves that pair out.
		params.add(new BasicNameValuePair("attachments", link));
		return params;
	}
}
