/*
 * Appends URL-encoded query parameters to a URL; it builds GET request URLs and is also used for
 * the text of JSON parse-error messages.
 */
package com.welviria.httpclient;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;

import java.util.List;

public class PVServerUtils {
       public static String getUrlWithGetParams(String url,
                        List<NameValuePair> GETParams) {
                // A null or empty list returns the URL unchanged, so no stray "?" is added.
                if (GETParams != null && !GETParams.isEmpty()) {

                        // Picks the joiner: a URL without "?" gets one, and an existing query not
                        // ending in "?" gets "&"; for example "a?x=1" with y=2 becomes
                        // "a?x=1&y=2".
                        if (!url.contains("?"))
                                url = url + "?";
                        else if (!url.endsWith("?"))
                                url = url + "&";

                        String paramString = URLEncodedUtils.format(GETParams,
                                        "utf-8");
                        url += paramString;
                }

                return url;
        }
}
