/*
 * Runs the module's HTTP requests on AsyncTask background threads. loadRalteVioData fetches ad
 * XML, hands it to RalteVioXmlParser, and reports on the UI thread through at most one callback
 * method. The control methods fire GET requests whose responses and errors are discarded. Every
 * request goes through getHttpResponse, which checks connectivity with the Context stored by init,
 * so init must be called before any load. Only the XML request carries cookies, and it passes the
 * user-id cookie between AdManager and the server in both directions.
 */
package ru.raltevio.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.cookie.SetCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BasicExpiresHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

class RalteVioDataLoader
{
    static final boolean LOCAL_LOG = false;
    
    static final boolean LOCAL_LOGV = false;
    
    /**
     * Name of the cookie that carries the user id to and from the server.
     */
    private static final String UID_COOKIE_NAME = "luid1";
    
    /**
     * A callback interface for returning parsed ads data from the loader thread
     */
    public static interface RalteVioDataCallback
    {
        public void onDataFailed(Throwable e);
        
        public void onDataReceived(RalteVioData data);
        
        public void onNoBanner();
    }
    
    /**
     * AsyncTask returns only a result, so the background step stores its failure here, and
     * onPostExecute reads the failure when the result is null.
     */
    private static abstract class ErrorHandlingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
    {
        
        private Throwable error;
        
        protected void setError(Throwable throwable)
        {
            this.error = throwable;
        }
        
        protected Throwable getError()
        {
            return error;
        }
    }
    
    static class XmlLoadingTask extends ErrorHandlingAsyncTask<URI, Integer, RalteVioData>
    {
        private static final String TAG = "XmlLoadingTask";
        
        /**
         * Held weakly, so a pending request does not keep the callback reachable. If the callback
         * has been collected by the time the task ends, the result is dropped.
         */
        private final WeakReference<RalteVioDataCallback> mCallbackReference;
        
        private boolean mUseWifiOnly;
        private int mTimeout;
        
        public XmlLoadingTask(RalteVioDataCallback callback, boolean useWifiOnly, int timeout)
        {
            if (callback == null) {
                throw new IllegalArgumentException("Callback is null.");
            }
            mCallbackReference = new WeakReference<RalteVioDataCallback>(callback);
            mTimeout = timeout;
            mUseWifiOnly = useWifiOnly;
        }
        
        /**
         * On any failure, including a null entity or a parser exception, adData stays null and the
         * cause is recorded for onPostExecute.
         */
        @Override
        protected RalteVioData doInBackground(URI... params)
        {
            RalteVioData adData = null;
            
            // Only the first URI is used, so execute must be given at least one.
            final URI uri = params[0];
            try
            {
                // When the required network is absent, getHttpResponse returns null. The call on
                // the response then throws, and the last catch records that exception as the
                // error.
                final HttpResponse response = getHttpResponse(uri, mUseWifiOnly, true, mTimeout);
                response.getStatusLine();
                final HttpEntity entity = response.getEntity();
                if (entity == null)
                {
                    setError(new IOException("HttpEntity is null"));
                    return adData;
                }
                
                String xmlTxt = EntityUtils.toString(entity);//NOTE: Closes stream
                entity.consumeContent();
                
                adData = RalteVioXmlParser.parseAdsData(xmlTxt);
            }
            catch (ClientProtocolException e)
            {
                Log.d(TAG, "ClientProtocolException", e);
                setError(e);
            }
            catch (IOException e)
            {
                Log.d(TAG, "IOException", e);
                setError(e);
            }
            catch (SAXException e)
            {
                Log.d(TAG, "ParsingException", e);
                setError(e);
            }
            catch (Throwable e)
            {
                setError(e);
            }
            
            return adData;
        }
        
        /**
         * Runs on the UI thread after doInBackground. A null result goes to onDataFailed with the
         * recorded error, a no-banner response goes to onNoBanner, and anything else goes to
         * onDataReceived.
         */
        @Override
        protected void onPostExecute(RalteVioData result)
        {
            final RalteVioDataCallback cb = mCallbackReference.get();
            if (cb == null) {
                return;
            }
            if (result == null)
            {
                cb.onDataFailed(getError());
            }
            else if (result.isNoBanner())
            {
                cb.onNoBanner();
            }
            else
            {
                cb.onDataReceived(result);
            }
        }
    }
    
    /**
     * A one-shot request sent without cookies and with a timeout of 0, which HttpClient treats as
     * no limit. The body is never read, every exception is swallowed, and the task always returns
     * null.
     */
    private static class ControlLoadingTask extends AsyncTask<URI, Integer, String>
    {
        private static final String TAG = "ControlLoadingTask";
        
        private boolean mUseWifiOnly;
        
        public ControlLoadingTask(boolean useWifiOnly)
        {
            mUseWifiOnly = useWifiOnly;
        }

        @Override
        protected String doInBackground(URI... params)
        {
            final URI uri = params[0];
            try
            {
                final HttpResponse response = getHttpResponse(uri, mUseWifiOnly, false, 0);
                response.getStatusLine();
            }
            catch (ClientProtocolException e)
            {
            }
            catch (IOException e)
            {
            }
            catch (Throwable e) {
            }

            return null;
        }
    }

    /**
     * Must be set by init before any request, because both connectivity checks call
     * getSystemService on it.
     */
    static Context context;

	public static void init(Context cnt) {
		context = cnt;
	}

    /**
     * Runs an async task to fetch ads data in xml format and return
     * a parsed RalteVioData object back to the UI thread via a callback.
     * 
     * @param url The URL to fetch
     * @param callback RalteVioDataCallback, the callback to deliver the ads data to after it has been parsed from xml
     */
    @SuppressLint("NewApi")
    static XmlLoadingTask loadRalteVioData(URI url, boolean useWifiOnly, RalteVioDataCallback callback, int timeout)
    {
        // The task is returned to the caller, who can cancel it; the constructor rejects a null
        // callback.
        final XmlLoadingTask xmlLoadingTask = new XmlLoadingTask(callback, useWifiOnly, timeout);
        xmlLoadingTask.execute(url);
        return xmlLoadingTask;
    }
    
    /**
     * Starts a new ControlLoadingTask on every call; loadExpandControl and loadCloseControl do the
     * same with their own URI.
     */
    @SuppressLint("NewApi")
    static void loadControlPixel(boolean useWifiOnly, URI uri)
    {
        final ControlLoadingTask loaderTask = new ControlLoadingTask(useWifiOnly);
        loaderTask.execute(uri);
    }
    
    @SuppressLint("NewApi")
    static void loadExpandControl(boolean useWifiOnly, URI url) {
        
        final ControlLoadingTask loaderTask = new ControlLoadingTask(useWifiOnly);
        loaderTask.execute(url);
    }
    
    @SuppressLint("NewApi")
    static void loadCloseControl(boolean useWifiOnly, URI url) {
        
        final ControlLoadingTask loaderTask = new ControlLoadingTask(useWifiOnly);
        loaderTask.execute(url);
    }
    
    /**
     * Returns null without sending anything when the required network is absent. With useWiFiOnly,
     * only a connected Wi-Fi network counts; otherwise any active network that is connected or
     * connecting does. Each call builds a new client that follows redirects and applies timeoutMs
     * to both the connect and the read timeout.
     */
    private static HttpResponse getHttpResponse(URI uri, boolean useWiFiOnly, boolean useCookies, int timeoutMs) throws IOException
    {
        if (useWiFiOnly)
        {
        	if (!isWifiAvailable()) return null;
        }
        else
        {
        	if (!isNetworkAvailable()) return null;
        }
        
        DefaultHttpClient httpClient = new DefaultHttpClient();

        // The spec is registered on this client under the name lenient and then selected as the
        // client's cookie policy. Both steps are needed, because the policy refers to the spec by
        // its registered name.
        httpClient.getCookieSpecs().register("lenient", new CookieSpecFactory()
        {
    		public CookieSpec newInstance(HttpParams params)
    		{
    			return new LenientCookieSpec();
    		}
    	});
        
        HttpClientParams.setCookiePolicy(httpClient.getParams(), "lenient");
        
        // These params are attached only to the request, not to the client.
        HttpParams params = new BasicHttpParams();
        HttpClientParams.setRedirecting(params, true);
        
        HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
        HttpConnectionParams.setSoTimeout(params, timeoutMs);
        
        HttpGet httpGet = new HttpGet(uri);
        httpGet.setParams(params);
        httpGet.setHeader("User-Agent", RalteVioConfig.sUserAgent);
        
        HttpContext ctx = new BasicHttpContext();
        BasicCookieStore cookies = null;
        // The store is seeded with the current user id, scoped to the request host. After the
        // response, the store also holds any cookies the server set. Each luid1 cookie found is
        // handed to AdManager.setUserId, so the last one iterated wins, and an id issued by the
        // server replaces the local one.
        if (useCookies)
        {
        	cookies = new BasicCookieStore();
        	
        	String userId = AdManager.getUserId();
        	if (userId != null)
        	{
				BasicClientCookie uid = new BasicClientCookie(UID_COOKIE_NAME, userId);
				uid.setDomain(uri.getHost());
				cookies.addCookie(uid);
        	}
        	
        	ctx.setAttribute(ClientContext.COOKIE_STORE, cookies);
        	
        	HttpResponse resp = httpClient.execute(httpGet, ctx);
        	
        	for (Cookie cookie : cookies.getCookies())
        	{
        		if (UID_COOKIE_NAME.equals(cookie.getName()))
        		{
        			AdManager.setUserId(cookie.getValue());
        		}
        	}
        	
        	return resp;
        }
        
        return httpClient.execute(httpGet);
    }
    
    private static boolean isWifiAvailable() {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiInfo.isConnected();
	}
    
    private static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    
    /**
     * Browser-compatible cookie parsing, except that the expires attribute goes through the custom
     * handler below.
     */
    private static class LenientCookieSpec extends BrowserCompatSpec {
        public LenientCookieSpec()
        {
            super();
            // Override the DateParser so we can manage our own date formatter.
            // This cookie handler supports both dashes/space date formatting,
            // but if it's not parsed we'll send it to the default parser too.
            registerAttribHandler("expires", new BasicExpiresHandler(DATE_PATTERNS) {

				// Scans the value with a small state machine over the delimiters dash, dot, slash
				// and space. The state becomes 1 at the first delimiter, 2 at a later
				// non-delimiter, 3 at the next delimiter and 4 at another non-delimiter, and it
				// stays at 4 after that. Tracing "a b-c": the space gives 1, b gives 2, the dash
				// gives 3, and c gives 4.
				public void parse(SetCookie cookie, String value) throws MalformedCookieException {
                    String VALID_DELIMS = "-. // ";
                    int state = 0;
                    final int length = value.length();
                    for (int i = 0; i < length; i++) {
                        final char ch = value.charAt(i);
                        if (VALID_DELIMS.indexOf(ch) >= 0) {
                            switch (state) {
                            case 0:
                                state = 1;
                                break;
                            case 2:
                                state = 3;
                            default:
                            }
                        } else {
                            switch (state) {
                            case 1:
                                state = 2;
                                break;
                            case 3:
                                state = 4;
                            default:
                            }
                        }
                    }

                    if (state == 4) {
                        // Only dash-style dates have their dashes turned into slashes before the
                        // standard patterns try them; if that fails, they too go to the parent
                        // parser unchanged, like everything else.
                        final String stringDate = value.replace("-", "/");
                        // For "a b-c", the first attempt parses "a b/c". If that fails, the
                        // untouched value is parsed instead, and any exception from that second
                        // attempt reaches the caller.
                        try {
                            super.parse(cookie, stringDate);
                        } catch (MalformedCookieException e) {
                            super.parse(cookie, value);
                        }
                    } else {
                        super.parse(cookie, value);
                    }
                }
            });
        }

    }
}
