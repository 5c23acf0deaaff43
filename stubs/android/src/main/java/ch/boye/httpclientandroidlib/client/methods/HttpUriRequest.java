// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.client.methods;

import java.net.URI;

public interface HttpUriRequest {

    String getMethod();

    URI getURI();

    void setHeader(String name, String value);

    void abort();

    boolean isAborted();
}
