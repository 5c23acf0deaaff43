// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayEntity implements HttpEntity {
    private final byte[] mContent;
    private final String mContentType;

    public ByteArrayEntity(byte[] content, String contentType) {
        mContent = content;
        mContentType = contentType;
    }

    public InputStream getContent() {
        return new ByteArrayInputStream(mContent);
    }

    public String getContentType() {
        return mContentType;
    }
}
