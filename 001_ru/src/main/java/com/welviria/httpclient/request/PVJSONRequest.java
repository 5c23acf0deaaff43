/*
 * Request that reads the body as UTF-8 text, parses it into a JSONObject and passes that to the
 * subclass's parseJSON once isResultValid accepts it. Any JSONException, whether from malformed
 * text or thrown inside parseJSON, is wrapped in a PVParsingResultException that describes the
 * method, URL and parameters. That exception is reported to Crashlytics and then thrown.
 */
package com.welviria.httpclient.request;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.crashlytics.android.Crashlytics;
import com.welviria.httpclient.PVHttpClientConstants;
import com.welviria.httpclient.PVServerUtils;
import com.welviria.httpclient.exception.PVParsingResultException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PVJSONRequest<T> extends PVHttpBaseRequest<T> {
	protected abstract T parseJSON(JSONObject result) throws JSONException;
	
	/**
	 * The default accepts every object; an override can return false to produce a null result, or
	 * throw to reject the response.
	 */
	protected boolean isResultValid(JSONObject result) throws PVParsingResultException{
		return true;		
	}

	public PVJSONRequest(String url, String methodType) {
		super(url, methodType);
	}

	@Override
	protected PVResponseHandler<T> createResponseHandler() {
		return new PVResponseHandler<T>() {
			public T handleResponse(HttpResponse response) throws PVParsingResultException, IOException{
                HttpEntity entity;
                T result = null;
                if(response == null) {
                	return result;
                }
                entity = response.getEntity();
                try {
                	
                	String strResponse = EntityUtils.toString(entity, "UTF-8");
                    JSONObject jsObject = new JSONObject(strResponse);
                    // When validation returns false, the result stays null, and execute hands that
                    // back as a normal return value.
                    if (isResultValid(jsObject))
                    	result = parseJSON(jsObject);
                    return result;
                } catch (JSONException e) {
					String messageDetails = "";
					if (getMethodType().equals(PVHttpClientConstants.POST_METHOD))
						messageDetails = "post: url=" + getUrl() + ", params=" + mRequestParams.toString();
					else if (getMethodType().equals(PVHttpClientConstants.POST_MULTIPART_METHOD))
						messageDetails = "post multipart: url=" + getUrl() + ", params=" + mRequestParams.toString();
					else if (getMethodType().equals(PVHttpClientConstants.GET_METHOD))
						messageDetails = "get: " + PVServerUtils.getUrlWithGetParams(getUrl(), mRequestParams);
					else 
						messageDetails = "PVJSONRequest";
					PVParsingResultException ex = new PVParsingResultException(messageDetails, e);
					// Reported before the throw, so the report exists even if a caller swallows
					// the exception.
					Crashlytics.logException(ex);
                	throw ex;
                }
	        }
		};
	}

}
