/*
 * Sends a POST to any URL with parameters supplied by the caller and returns the parsed response
 * object unchanged, without checking meta or errors.
 */
package ru.calririo.api.request;

import ch.boye.httpclientandroidlib.NameValuePair;

import com.welviria.httpclient.PVHttpClientConstants;
import com.welviria.httpclient.request.PVJSONRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostJsonRequest extends PVJSONRequest<JSONObject> {

	public PostJsonRequest(String url, List<NameValuePair> _params) {
		super(url, PVHttpClientConstants.POST_METHOD);
		// The parameters are added once here; unlike the other requests, there is no initParams
		// override that appends more.
		mRequestParams.addAll(_params);
	}

	@Override
	protected JSONObject parseJSON(JSONObject resultJSON) throws JSONException {
		return resultJSON;
	}
}
