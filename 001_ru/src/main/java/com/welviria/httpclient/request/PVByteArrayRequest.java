/*
 * Request whose handler reads the whole response entity into a byte array. A null response yields
 * null; otherwise execute has already checked that the entity is present.
 */
package com.welviria.httpclient.request;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.welviria.httpclient.exception.PVHttpClientException;

import java.io.IOException;

public class PVByteArrayRequest extends PVHttpBaseRequest<byte[]> {

	public PVByteArrayRequest(String url, String methodType) {
		super(url, methodType);
	}
	
	@Override
	protected PVResponseHandler<byte[]> createResponseHandler() {
		return new PVResponseHandler<byte[]>() {

			public byte[] handleResponse(HttpResponse response) throws PVHttpClientException, IOException {

                HttpEntity entity;
                byte[] result = null;
                if(response == null) {
                        return result;
                }
                entity = response.getEntity();
                // Buffers the full body in memory, so the result costs the whole response size,
                // and the entity stream is consumed here.
                result = EntityUtils.toByteArray(entity);
                return result;
	        }
		};
	}

}
