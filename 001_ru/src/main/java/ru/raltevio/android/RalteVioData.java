package ru.raltevio.android;

import android.graphics.Color;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Parsed ad response. URL setters store a URI, and the string getters return null while that URI
 * is unset.
 */
public class RalteVioData {
    private static final String TAG = "AdsData";
    private static final boolean LOCAL_LOGV = false;

    public enum FormatVersion {
        V1,
        V2
    }

    private URI mAnimatedBannerUri;
    private URI mStaticBannerUri;
    private URI mFlashBannerUri;
    private URI mExpStaticBannerUri;
    private URI mExpAnimatedBannerUri;
    private URI mExpFlashBannerUri;
    private URI mClickUri;
    private URI mLoadControlUri;
    private URI mExpandControlUri;
    private URI mCloseControlUri;
    private String mHtmlResource;

    private boolean mNoBanner;
    /**
     * -1 marks "not provided" for the size, timeout and text colour fields.
     */
    private int mFSBannerHeight = -1;
    private int mFSBannerWidth= -1;
    private int mTimeOut = -1;
    private int mTextColor= -1;
    private int mBkgColor= 0;
    private String mTimerText = "Banner will be closed in";

    RalteVioData() {

    }

    /**
     * The presence of HTML content alone decides the format. With it the response is V2, without
     * it V1.
     */
    public FormatVersion getFormatVersion() {
        return (mHtmlResource != null) ? FormatVersion.V2 : FormatVersion.V1;
    }

    /**
     * If the string is malformed, new URI throws URISyntaxException before the assignment, so the
     * previous URI is kept.
     */
    public void setStaticBannerUrl(String staticBannerUrl) throws URISyntaxException{
        mStaticBannerUri = new URI(staticBannerUrl);
    }

    public String getStaticBannerUrl() {
        return (mStaticBannerUri != null) ? mStaticBannerUri.toString() : null;
    }

    public void setAnimatedBannerUrl(String animatedBannerUrl) throws URISyntaxException{
        mAnimatedBannerUri = new URI(animatedBannerUrl);
    }

    public String getAnimatedBannerUrl() {
        return (mAnimatedBannerUri != null) ? mAnimatedBannerUri.toString() : null;
    }

    public void setFlashBannerUrl(String flashBannerUrl) throws URISyntaxException {
        mFlashBannerUri = new URI(flashBannerUrl);
    }

    public String getFlashBannerUrl() {
        return (mFlashBannerUri != null) ? mFlashBannerUri.toString() : null;
    }

    public void setExpStaticBannerUrl(String expStaticBannerUrl) throws URISyntaxException{
        mExpStaticBannerUri = new URI(expStaticBannerUrl);
    }

    public String getExpStaticBannerUrl() {
        return (mExpStaticBannerUri != null) ? mExpStaticBannerUri.toString() : null;
    }

    public void setExpAnimatedBannerUrl(String expAnimatedBannerUrl) throws URISyntaxException{
        mExpAnimatedBannerUri = new URI(expAnimatedBannerUrl);
    }

    public String getExpAnimatedBannerUrl() {
        return (mExpAnimatedBannerUri != null) ? mExpAnimatedBannerUri.toString() : null;
    }

    public void setExpFlashBannerUrl(String expFlashBannerUrl) throws URISyntaxException {
        mExpFlashBannerUri = new URI(expFlashBannerUrl);
    }

    public String getExpFlashBannerUrl() {
        return (mExpFlashBannerUri != null) ? mExpFlashBannerUri.toString() : null;
    }

    public void setClickUrl(String clickUrl) throws URISyntaxException{
        mClickUri = new URI(clickUrl);
    }

    public String getClickUrl() {
        return (mClickUri != null) ? mClickUri.toString() : null;
    }

    /**
     * An empty URL counts as empty too: setClickUrl("") makes this true.
     */
    public boolean isClickUrlEmpty() {
        String clickUrl = getClickUrl();
        return (clickUrl == null) || (clickUrl.length() == 0);
    }

    public URI getClickUri() {
        return mClickUri;
    }

    public void setLoadControlUrl(String loadControlUrl) throws URISyntaxException{
        mLoadControlUri = new URI(loadControlUrl);
    }

    public String getLoadControlUrl() {
        return (mLoadControlUri != null) ? mLoadControlUri.toString() : null;
    }

    public URI getLoadControlUri() {
        return mLoadControlUri;
    }

    public void setExpandControlUrl(String expandControlUrl) throws URISyntaxException{
        mExpandControlUri = new URI(expandControlUrl);
    }

    public String getExpandControlUrl() {
        return (mExpandControlUri != null) ? mExpandControlUri.toString() : null;
    }

    public URI getExpandControlUri() {
        return mExpandControlUri;
    }

    public void setCloseControlUrl(String closeControlUrl) throws URISyntaxException{
        mCloseControlUri = new URI(closeControlUrl);
    }

    public String getCloseControlUrl() {
        return (mCloseControlUri != null) ? mCloseControlUri.toString() : null;
    }

    public URI getCloseControlUri() {
        return mCloseControlUri;
    }

    /**
     * Showable either with a static banner plus a load-control URL, or with HTML content alone.
     */
    public boolean hasEnoughData() {
        return (mStaticBannerUri != null && mLoadControlUri != null) || mHtmlResource != null;
    }

    public void setNoBanner(boolean noBanner) {
        mNoBanner = noBanner;
    }

    public boolean isNoBanner() {
        return mNoBanner;
    }

    /**
     * Expansion needs both the expanded static banner and its control URL. Animated and flash
     * variants are not checked.
     */
    public boolean isExpandable() {
        return (mExpStaticBannerUri != null && mExpandControlUri != null);
    }

    /**
     * Both the -1 default and 0 mean no timeout.
     */
    public boolean hasTimeout() {
        return mTimeOut > 0;
    }

    public void setTimeout(int timeout) {
        mTimeOut = timeout;
    }

    public void setTimeout(String value) {
        // Throws NumberFormatException for non-numeric input, leaving mTimeOut unchanged.
        mTimeOut = Integer.parseInt(value);
    }

    public int getTimeOut() {
        return mTimeOut;
    }

    public void setTimerText(String text) {
        mTimerText = text;
    }

    public String getTimerText() {
        return mTimerText;
    }

    public void setBkgColor(String colorString) {
        // Alpha is forced opaque: "#80FF0000" becomes 0xFFFF0000. parseColor throws
        // IllegalArgumentException on unknown colours.
        mBkgColor = Color.parseColor(colorString) | 0xFF000000;
        Log.v(TAG, "bkgColor:" + mBkgColor);
    }

    public int getBkgColor() {
        return mBkgColor;
    }

    public void setTextColor(String colorString) {
        mTextColor = Color.parseColor(colorString) | 0xFF000000;
        Log.v(TAG, "mTextColor:" + mTextColor);
    }

    public int getTextColor() {
        return mTextColor;
    }

    public String getHtmlResource() {
        // Always wraps, even when unset: a null resource gives "<html><body>null</body></html>".
        // Check getFormatVersion first.
        return "<html><body>" + mHtmlResource + "</body></html>";
    }

    public void setHtmlResource(String htmlResource) {
        mHtmlResource = htmlResource;
    }

    public void setFSBannerHeight(int fsbannerheight) {
        mFSBannerHeight = fsbannerheight;
        Log.v(TAG, "mFSBannerHeight:" + mFSBannerHeight);
    }

    public int getFSBannerHeight() {
        return mFSBannerHeight;
    }

    public void setFSBannerWidth(int fsbannerwidth) {
        mFSBannerWidth = fsbannerwidth;
        Log.v(TAG, "mFSBannerWidth:" + mFSBannerWidth);
    }

    public int getFSBannerWidth() {
        return mFSBannerWidth;
    }


}
