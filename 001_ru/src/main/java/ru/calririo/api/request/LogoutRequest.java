/*
 * Posts a logout call and ignores the response body, always returning null.
 */
package ru.calririo.api.request;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;

public class LogoutRequest extends WomanBasePostRequest<Void> {

	public LogoutRequest() {
		super(ServerApiUrls.URL_WOMAN_API_LOGOUT);
	}

	@Override
	protected Void parseJSON(JSONObject resultJSON) throws JSONException {
		return null;
	}
}
