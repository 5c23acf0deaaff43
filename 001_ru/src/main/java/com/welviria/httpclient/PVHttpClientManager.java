/*
 * Gives the process one shared HttpClient, reached only through getInstance because the
 * constructor is private. Each request object performs its own call on that client, and
 * executeRequest just returns the request's result or passes on its PVHttpClientException.
 */
package com.welviria.httpclient;

import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import com.welviria.httpclient.exception.PVHttpClientException;
import com.welviria.httpclient.request.PVHttpBaseRequest;

/**
 * Runs every request of the process on one shared HTTP client.
 */
public class PVHttpClientManager {
    private static final PVHttpClientManager sInstance = new PVHttpClientManager();

    private final HttpClient mHttpClient = new DefaultHttpClient();

    private PVHttpClientManager() {
    }

    public static PVHttpClientManager getInstance() {
        return sInstance;
    }

    public <T> T executeRequest(PVHttpBaseRequest<T> request) throws PVHttpClientException {
        return request.execute(mHttpClient);
    }
}
