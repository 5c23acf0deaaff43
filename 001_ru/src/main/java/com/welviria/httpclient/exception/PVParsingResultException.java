/*
 * Raised when a response body cannot be parsed: the JSON handler wraps JSONException, and the XML
 * handler wraps SAX and parser-setup errors.
 */
package com.welviria.httpclient.exception;

public class PVParsingResultException extends PVHttpClientException {

	private static final long serialVersionUID = -7410779537058797312L;

	public PVParsingResultException(String detailMessage) {
		super(detailMessage);
	}
	
	public PVParsingResultException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}


}
