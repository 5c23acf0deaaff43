// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.entity;

import java.nio.charset.Charset;

public class StringEntity extends ByteArrayEntity {

    public StringEntity(String string) {
        super(string.getBytes(Charset.forName("ISO-8859-1")), "text/plain; charset=ISO-8859-1");
    }

    public StringEntity(String string, Charset charset) {
        super(string.getBytes(charset), "text/plain; charset=" + charset.name());
    }
}
