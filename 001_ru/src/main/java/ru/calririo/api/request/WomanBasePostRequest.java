/*
 * Base for requests sent with the POST method; subclasses supply only the URL.
 */
package ru.calririo.api.request;

import com.welviria.httpclient.PVHttpClientConstants;

public abstract class WomanBasePostRequest<T> extends WomanBaseRequest<T> {

    public WomanBasePostRequest(String url) {
        super(url, PVHttpClientConstants.POST_METHOD);
    }
}
