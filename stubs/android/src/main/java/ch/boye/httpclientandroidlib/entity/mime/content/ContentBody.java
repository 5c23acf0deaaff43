// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody {

    /** The file name of the part, or null for a plain field. */
    String getFilename();

    /** The Content-Type header value of the part. */
    String getMimeType();

    void writeTo(OutputStream out) throws IOException;
}
