// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.client.utils;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class URLEncodedUtils {

    /** Form encoding (space as '+'); a null value gives the bare name. */
    public static String format(List<? extends NameValuePair> parameters, String charset) {
        StringBuilder result = new StringBuilder();
        try {
            for (NameValuePair parameter : parameters) {
                if (result.length() > 0)
                    result.append('&');
                result.append(URLEncoder.encode(parameter.getName(), charset));
                if (parameter.getValue() != null)
                    result.append('=').append(URLEncoder.encode(parameter.getValue(), charset));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return result.toString();
    }
}
