// Stand-in for JTwitter (Twitter client): not the original library, written from this app's calls.
package winterwell.jtwitter;

public class Twitter {

    public interface IHttpClient {
    }

    public Twitter(String name, IHttpClient client) {
    }
}
