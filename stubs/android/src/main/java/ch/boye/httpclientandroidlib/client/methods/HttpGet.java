// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.client.methods;

public class HttpGet extends HttpRequestBase {

    public HttpGet(String uri) {
        super(uri);
    }

    public String getMethod() {
        return "GET";
    }
}
