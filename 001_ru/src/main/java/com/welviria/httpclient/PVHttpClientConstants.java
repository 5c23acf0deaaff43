/*
 * Holds the method-type strings that PVHttpBaseRequest.execute compares against to choose how a
 * request is built.
 */
package com.welviria.httpclient;

public class PVHttpClientConstants {
	public static final String GET_METHOD = "get";
    public static final String POST_METHOD = "post";
    public static final String POST_MULTIPART_METHOD = "post_multipart";
    public static final String SOAP = "soap";
}
