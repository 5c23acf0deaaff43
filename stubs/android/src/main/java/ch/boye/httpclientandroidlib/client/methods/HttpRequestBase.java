// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.client.methods;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

public abstract class HttpRequestBase implements HttpUriRequest {
    private final URI mUri;
    private final Map<String, String> mHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private HttpURLConnection mConnection;
    private boolean mAborted;

    protected HttpRequestBase(String uri) {
        mUri = URI.create(uri);
    }

    public URI getURI() {
        return mUri;
    }

    public void setHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /** The body to send; none unless the method carries one. */
    public HttpEntity getEntity() {
        return null;
    }

    /** Binds the connection that abort() closes; fails if the request is already aborted. */
    public void setConnection(HttpURLConnection connection) throws IOException {
        synchronized (this) {
            if (!mAborted) {
                mConnection = connection;
                return;
            }
        }
        throw new IOException("Request aborted");
    }

    public void abort() {
        HttpURLConnection connection;
        synchronized (this) {
            mAborted = true;
            connection = mConnection;
        }
        if (connection != null)
            connection.disconnect();
    }

    public synchronized boolean isAborted() {
        return mAborted;
    }
}
