/*
 * Request that decodes the whole response body to a String, using a charset that can be set per
 * request and is UTF-8 by default.
 */
package com.welviria.httpclient.request;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.welviria.httpclient.exception.PVHttpClientException;

import java.io.IOException;

public class PVStringRequest extends PVHttpBaseRequest<String> {
	/**
	 * Read when a response is handled, not when the handler is made, so a setCharset call before
	 * execute takes effect.
	 */
	private String mCharset = "UTF-8";
	
	public PVStringRequest(String url, String methodType) {
		super(url, methodType);
	}
	
	@Override
	protected PVResponseHandler<String> createResponseHandler() {
		return new PVResponseHandler<String>() {
			
			public String handleResponse(HttpResponse response) throws PVHttpClientException, IOException {
				HttpEntity entity;
				String result = null;
				if (response == null) 
				{
					return result; 
				}
				
				entity = response.getEntity();
				// EntityUtils uses mCharset only as the fallback when the response's Content-Type
				// declares no charset.
				result = EntityUtils.toString(entity, mCharset);
				return result;
			}
		};
	}
	
	public String getCharset() {
		return mCharset;
	}

	public void setCharset(String charset) {
		this.mCharset = charset;
	}

}
