// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib;

import java.io.IOException;
import java.io.InputStream;

public interface HttpEntity {

    InputStream getContent() throws IOException;

    /** The Content-Type header value, or null. */
    String getContentType();
}
