/*
 * Request whose result is the live content stream of the response entity, not a buffered copy.
 */
package com.welviria.httpclient.request;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;

import com.welviria.httpclient.exception.PVHttpClientException;

import java.io.IOException;
import java.io.InputStream;

public class PVStreamRequest extends PVHttpBaseRequest<InputStream> {
	
	public PVStreamRequest(String url, String methodType) {
		super(url, methodType);
	}
	

	@Override
	protected PVResponseHandler<InputStream> createResponseHandler() {
		return new PVResponseHandler<InputStream>() {
			
			public InputStream handleResponse(HttpResponse response) throws PVHttpClientException, IOException {
				HttpEntity entity;
				InputStream inputStream = null;
				if (response == null) 
				{
					return inputStream; 
				}
				
				entity = response.getEntity();

				// Nothing is read here; the caller owns the stream, must read and close it, and
				// the stream stays tied to this request's connection.
				inputStream = entity.getContent();
				return inputStream;
			}
		};
	}

}
