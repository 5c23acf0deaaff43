/*
 * Thrown by checkResponseValidity when the response or its entity is null; execute passes it on to
 * the caller.
 */
package com.welviria.httpclient.exception;

public class PVServerException extends PVHttpClientException {

	private static final long serialVersionUID = -2825456368114889204L;

	public PVServerException(String detailMessage) {
		super(detailMessage);
	}

	public PVServerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
