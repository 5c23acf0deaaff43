// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StringBody implements ContentBody {
    private final byte[] mContent;
    private final Charset mCharset;

    public StringBody(String text, Charset charset) {
        mContent = text.getBytes(charset);
        mCharset = charset;
    }

    public String getFilename() {
        return null;
    }

    public String getMimeType() {
        return "text/plain; charset=" + mCharset.name();
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(mContent);
    }
}
