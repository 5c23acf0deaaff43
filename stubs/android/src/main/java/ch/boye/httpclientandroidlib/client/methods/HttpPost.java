// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

public class HttpPost extends HttpRequestBase {
    private HttpEntity mEntity;

    public HttpPost(String uri) {
        super(uri);
    }

    public String getMethod() {
        return "POST";
    }

    public void setEntity(HttpEntity entity) {
        mEntity = entity;
    }

    @Override
    public HttpEntity getEntity() {
        return mEntity;
    }
}
