/*
 * A PVHttpClientException subtype that adds no state and only passes a message and optional cause
 * to the base class.
 */
package com.welviria.httpclient.exception;

public class PVParsingParamsException extends PVHttpClientException {

	private static final long serialVersionUID = 6898299067972115471L;
	
	public PVParsingParamsException(String detailMessage) {
		super(detailMessage);
	}
	
	public PVParsingParamsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
