// Stand-in for JTwitter (Twitter client): not the original library, written from this app's calls.
package winterwell.jtwitter;

import java.net.URI;

/** Twitter sign-in is not rebuilt: the client only keeps the access token and secret it is given. */
public class OAuthSignpostClient implements Twitter.IHttpClient {
    private String mAccessToken;
    private String mAccessTokenSecret;

    public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
    }

    public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken,
            String accessTokenSecret) {
        mAccessToken = accessToken;
        mAccessTokenSecret = accessTokenSecret;
    }

    public URI authorizeUrl() {
        throw new TwitterException("Twitter sign-in is not available");
    }

    public void setAuthorizationCode(String verifier) {
    }

    public String[] getAccessToken() {
        return new String[] { mAccessToken, mAccessTokenSecret };
    }
}
