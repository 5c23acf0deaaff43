/*
 * Checked base exception for the request layer; execute throws it, and every other PV exception
 * extends it.
 */
package com.welviria.httpclient.exception;

public class PVHttpClientException extends Exception {

	private static final long serialVersionUID = -4525223120012041833L;

	public PVHttpClientException(String detailMessage) {
		super(detailMessage);
	}
	
	public PVHttpClientException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
