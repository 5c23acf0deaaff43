// Stand-in for JTwitter (Twitter client): not the original library, written from this app's calls.
package winterwell.jtwitter;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }

    public static class E401 extends TwitterException {

        public E401(String message) {
            super(message);
        }
    }

    public static class Repetition extends TwitterException {

        public Repetition(String message) {
            super(message);
        }
    }
}
