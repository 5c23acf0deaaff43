/*
 * Base for requests sent with the GET method; subclasses supply only the URL.
 */
package ru.calririo.api.request;

import com.welviria.httpclient.PVHttpClientConstants;

public abstract class WomanBaseGetRequest<T> extends WomanBaseRequest<T> {

    public WomanBaseGetRequest(String url) {
        super(url, PVHttpClientConstants.GET_METHOD);
    }
}
