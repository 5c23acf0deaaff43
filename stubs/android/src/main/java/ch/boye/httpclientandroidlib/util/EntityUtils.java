// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.util;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class EntityUtils {

    private EntityUtils() {
    }

    public static byte[] toByteArray(HttpEntity entity) throws IOException {
        // A null stream from getContent fails here with NullPointerException, whereas the
        // library's toByteArray and toString return null in that case.
        InputStream in = entity.getContent();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static String toString(HttpEntity entity) throws IOException {
        return toString(entity, null);
    }

    /** The charset of the Content-Type wins; then defaultCharset; then ISO-8859-1. */
    public static String toString(HttpEntity entity, String defaultCharset) throws IOException {
        String charset = null;
        String contentType = entity.getContentType();
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().toLowerCase(Locale.US).equals("charset"))
                    charset = pair[1].trim().replace("\"", "");
            }
        }
        if (charset == null)
            charset = defaultCharset != null ? defaultCharset : "ISO-8859-1";
        return new String(toByteArray(entity), charset);
    }
}
