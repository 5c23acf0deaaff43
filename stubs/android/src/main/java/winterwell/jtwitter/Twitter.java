// Stand-in for JTwitter (Twitter client): not the original library, written from this app's calls; posts nothing, records the statuses in memory.
package winterwell.jtwitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Twitter {

    public static final List<String> statuses = new CopyOnWriteArrayList<String>();

    public interface IHttpClient {
    }

    public Twitter(String name, IHttpClient client) {
    }

    public void setStatus(String statusText) {
        statuses.add(statusText);
    }
}
