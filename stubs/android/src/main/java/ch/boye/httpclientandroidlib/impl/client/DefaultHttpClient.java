// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Runs each request on its own java.net.HttpURLConnection (HTTPS through the JVM's default trust
 * settings), so one instance serves several threads at once.
 */
public class DefaultHttpClient implements HttpClient {
    private static final int TIMEOUT_MS = 30000;

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        HttpRequestBase base = (HttpRequestBase) request;
        final HttpURLConnection connection = (HttpURLConnection) base.getURI().toURL().openConnection();
        base.setConnection(connection);
        // Fixes 30-second connect and read timeouts, whereas the library's DefaultHttpClient has
        // no timeout unless its HttpParams set one.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod(base.getMethod());
        HttpEntity entity = base.getEntity();
        if (entity != null && entity.getContentType() != null)
            connection.setRequestProperty("Content-Type", entity.getContentType());
        for (Map.Entry<String, String> header : base.getHeaders().entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());
        if (entity != null) {
            // Buffers the whole request body in memory before sending, whereas the library writes
            // the entity straight to the connection.
            byte[] body = EntityUtils.toByteArray(entity);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        int code = connection.getResponseCode();
        if (base.isAborted()) {
            connection.disconnect();
            throw new IOException("Request aborted");
        }
        final InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null || code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_MODIFIED) {
            if (in != null)
                in.close();
            return new HttpResponse(null);
        }
        return new HttpResponse(new HttpEntity() {

            public InputStream getContent() {
                return in;
            }

            public String getContentType() {
                return connection.getContentType();
            }
        });
    }
}
