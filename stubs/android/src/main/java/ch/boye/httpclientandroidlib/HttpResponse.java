// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib;

public class HttpResponse {
    private final HttpEntity mEntity;

    public HttpResponse(HttpEntity entity) {
        mEntity = entity;
    }

    public HttpEntity getEntity() {
        return mEntity;
    }
}
