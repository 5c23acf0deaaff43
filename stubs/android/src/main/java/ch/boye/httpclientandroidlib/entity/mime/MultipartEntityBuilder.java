// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ContentBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/** Builds a multipart/form-data body; the parts (files included) are read when the body is sent. */
public class MultipartEntityBuilder {
    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    private final List<String> mNames = new ArrayList<String>();
    private final List<ContentBody> mBodies = new ArrayList<ContentBody>();

    public static MultipartEntityBuilder create() {
        return new MultipartEntityBuilder();
    }

    public MultipartEntityBuilder addPart(String name, ContentBody body) {
        mNames.add(name);
        mBodies.add(body);
        return this;
    }

    public HttpEntity build() {
        SecureRandom random = new SecureRandom();
        StringBuilder boundary = new StringBuilder();
        for (int i = 0; i < 32; i++)
            boundary.append(BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)]);
        final String boundaryText = boundary.toString();
        final List<String> names = new ArrayList<String>(mNames);
        final List<ContentBody> bodies = new ArrayList<ContentBody>(mBodies);
        return new HttpEntity() {

            // Renders the whole body into memory on every call and reads each file part again. The
            // library's multipart entity does not support getContent and streams through writeTo
            // instead.
            public InputStream getContent() throws IOException {
                Charset utf8 = Charset.forName("UTF-8");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < bodies.size(); i++) {
                    ContentBody body = bodies.get(i);
                    StringBuilder head = new StringBuilder();
                    head.append("--").append(boundaryText).append("\r\n");
                    head.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
                    if (body.getFilename() != null)
                        head.append("; filename=\"").append(body.getFilename()).append('"');
                    head.append("\r\nContent-Type: ").append(body.getMimeType()).append("\r\n\r\n");
                    out.write(head.toString().getBytes(utf8));
                    body.writeTo(out);
                    out.write("\r\n".getBytes(utf8));
                }
                out.write(("--" + boundaryText + "--\r\n").getBytes(utf8));
                return new ByteArrayInputStream(out.toByteArray());
            }

            public String getContentType() {
                return "multipart/form-data; boundary=" + boundaryText;
            }
        };
    }
}
