// Stand-in for httpclientandroidlib (HttpClient 4.3 for Android): not the original library, written from this app's calls.
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

public class ClientProtocolException extends IOException {
}
