/*
 * Wraps an IOException raised while sending the request; execute creates it with an empty message
 * and the cause.
 */
package com.welviria.httpclient.exception;

public class PVConnectionException extends PVHttpClientException {

	private static final long serialVersionUID = 5433849150620356793L;

	public PVConnectionException(String detailMessage) {
		super(detailMessage);
	}
	
	public PVConnectionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
