// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.client.entity;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;

import java.nio.charset.Charset;
import java.util.List;

public class UrlEncodedFormEntity extends ByteArrayEntity {

    public UrlEncodedFormEntity(List<? extends NameValuePair> parameters) {
        super(URLEncodedUtils.format(parameters, "ISO-8859-1").getBytes(Charset.forName("US-ASCII")),
                "application/x-www-form-urlencoded");
    }

    public UrlEncodedFormEntity(List<? extends NameValuePair> parameters, Charset charset) {
        super(URLEncodedUtils.format(parameters, charset.name()).getBytes(Charset.forName("US-ASCII")),
                "application/x-www-form-urlencoded; charset=" + charset.name());
    }
}
