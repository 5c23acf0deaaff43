/*
 * Holds one parsed ad response. It carries banner image URLs in static, animated and flash forms
 * for the normal and expanded states, click and control URLs, an optional HTML body, display
 * colors, a timeout and full-screen sizes. URL setters parse strings into URIs and throw
 * URISyntaxException on bad syntax; string getters return null for any URL never set.
 * getFormatVersion reports V2 exactly when an HTML body is present, while hasEnoughData and
 * isExpandable test which combinations of fields are filled.
 */
package ru.raltevio.android;

import android.graphics.Color;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

public class RalteVioData {
	private static final String TAG = "AdsData";
	private static final boolean LOCAL_LOGV = false;

	public enum FormatVersion {
		V1, V2
	}
	
    private String mHtmlResource;
    
	private URI mStaticBannerUri;
	private URI mAnimatedBannerUri;
	private URI mFlashBannerUri;

	private URI mExpStaticBannerUri;
	private URI mExpAnimatedBannerUri;
	private URI mExpFlashBannerUri;

	private URI mClickUri;

	private URI mLoadControlUri;

	private URI mExpandControlUri;
	private URI mCloseControlUri;
	/**
	 * -1 means no timeout. hasTimeout is true only for positive values, so 0 also counts as no
	 * timeout.
	 */
	private int mTimeOut = -1;
	/**
	 * -1 is 0xFFFFFFFF, opaque white as an ARGB color, and stays until setTextColor is called.
	 */
	private int mTextColor = -1;
	private int mBkgColor = Color.TRANSPARENT;
	private String mTimerText = "Banner will be closed in";
	private boolean mNoBanner;
	/**
	 * Both full-screen sizes stay -1 until they are set.
	 */
	private int mFSBannerHeight = -1;
	private int mFSBannerWidth = -1;
	
	/**
	 * Only the presence of an HTML body decides the version; none of the URL fields are checked.
	 */
	public FormatVersion getFormatVersion() {
		if(mHtmlResource != null) {
			return FormatVersion.V2;
		} else {
			return FormatVersion.V1;
		}
	}

	public void setStaticBannerUrl(String staticBannerUrl)
			throws URISyntaxException {
		mStaticBannerUri = new URI(staticBannerUrl);
	}

	public String getStaticBannerUrl() {
		return mStaticBannerUri != null ? mStaticBannerUri.toString() : null;
	}

	public void setAnimatedBannerUrl(String animatedBannerUrl)
			throws URISyntaxException {
		mAnimatedBannerUri = new URI(animatedBannerUrl);
	}

	public String getAnimatedBannerUrl() {
		return mAnimatedBannerUri != null ? mAnimatedBannerUri.toString()
				: null;
	}

	public void setFlashBannerUrl(String flashBannerUrl)
			throws URISyntaxException {
		mFlashBannerUri = new URI(flashBannerUrl);
	}

	public String getFlashBannerUrl() {
		return mFlashBannerUri != null ? mFlashBannerUri.toString() : null;
	}

	public void setExpStaticBannerUrl(String expStaticBannerUrl)
			throws URISyntaxException {
		mExpStaticBannerUri = new URI(expStaticBannerUrl);
	}

	public String getExpStaticBannerUrl() {
		return mExpStaticBannerUri != null ? mExpStaticBannerUri.toString()
				: null;
	}

	public void setExpAnimatedBannerUrl(String expAnimatedBannerUrl)
			throws URISyntaxException {
		mExpAnimatedBannerUri = new URI(expAnimatedBannerUrl);
	}

	public String getExpAnimatedBannerUrl() {
		return mExpAnimatedBannerUri != null ? mExpAnimatedBannerUri.toString()
				: null;
	}

	public void setExpFlashBannerUrl(String expFlashBannerUrl)
			throws URISyntaxException {
		mExpFlashBannerUri = new URI(expFlashBannerUrl);
	}

	public String getExpFlashBannerUrl() {
		return mExpFlashBannerUri != null ? mExpFlashBannerUri.toString()
				: null;
	}

	public void setClickUrl(String clickUrl) throws URISyntaxException {
		mClickUri = new URI(clickUrl);
	}

	public String getClickUrl() {
		return mClickUri != null ? mClickUri.toString() : null;
	}

	/**
	 * True both when no click URL was set and when it was set to an empty string, which the URI
	 * constructor accepts.
	 */
	public boolean isClickUrlEmpty() {
		final String clickUrl = getClickUrl();
		if (clickUrl == null || clickUrl.length()==0) {
			return true;
		}
		return false;
	}
	
	public URI getClickUri() {
		return mClickUri;
	}

	public void setLoadControlUrl(String loadControlUrl)
			throws URISyntaxException {
		mLoadControlUri = new URI(loadControlUrl);
	}

	public String getLoadControlUrl() {
		return mLoadControlUri != null ? mLoadControlUri.toString() : null;
	}

	public URI getLoadControlUri() {
		return mLoadControlUri;
	}

	public void setExpandControlUrl(String expandControlUrl)
			throws URISyntaxException {
		mExpandControlUri = new URI(expandControlUrl);
	}

	public String getExpandControlUrl() {
		return mExpandControlUri != null ? mExpandControlUri.toString() : null;
	}

	public URI getExpandControlUri() {
		return mExpandControlUri;
	}

	public void setCloseControlUrl(String closeControlUrl)
			throws URISyntaxException {
		mCloseControlUri = new URI(closeControlUrl);
	}

	public String getCloseControlUrl() {
		return mCloseControlUri != null ? mCloseControlUri.toString() : null;
	}

	public URI getCloseControlUri() {
		return mCloseControlUri;
	}

	/**
	 * Enough data means either a static banner together with a load-control URL, or an HTML body.
	 * For example, a response with only HTML and no URLs passes, while a static banner without a
	 * load-control URL fails.
	 */
	public boolean hasEnoughData() {
		if ((mStaticBannerUri != null && mLoadControlUri != null) || mHtmlResource != null) {
			return true;
		}
		return false;
	}

	public void setNoBanner(boolean noBanner) {
		mNoBanner = noBanner;
	}

	public boolean isNoBanner() {
		return mNoBanner;
	}

	/**
	 * Requires both the expanded static banner and the expand-control URL; the expanded animated
	 * and flash forms are not checked.
	 */
	public boolean isExpandable() {
		if (mExpStaticBannerUri != null && mExpandControlUri != null) {
			return true;
		}
		return false;
	}
	
	public boolean hasTimeout(){
		if (mTimeOut > 0 ) {
			return true;
		}
		return false;
	}
	
	public void setTimeout(int timeout){
		mTimeOut = timeout;
	}
	
	public void setTimeout(String str){
		// A non-numeric string throws NumberFormatException and leaves the old timeout in place.
		mTimeOut = Integer.parseInt(str);
	}
	
	public int getTimeOut(){
		return mTimeOut;
	}
	public void setTimerText(String text){
		mTimerText = text;
	}
	public String getTimerText(){
		return mTimerText;
	}
	/**
	 * Color.parseColor throws IllegalArgumentException for strings it does not recognize. The OR
	 * on the next line forces full alpha, so "#80FF0000" is stored as 0xFFFF0000. setTextColor
	 * works the same way.
	 */
	public void setBkgColor(String bkgColor){
		mBkgColor = Color.parseColor(bkgColor);
		mBkgColor = 0xFF000000 | mBkgColor;
		Log.v(TAG, "bkgColor:"+mBkgColor);
		
	}
	public int getBkgColor(){
		return mBkgColor;
	}
	
	public void setTextColor(String textColor){
		mTextColor = Color.parseColor(textColor);
		mTextColor = 0xFF000000 | mTextColor;
		Log.v(TAG, "mTextColor:"+mTextColor);
		
	}
	public int getTextColor(){
		return mTextColor;
	}
    /**
     * Wraps the stored fragment in html and body tags on each call, without changing the stored
     * value.
     */
    public String getHtmlResource(){
        return "<html><body>" + mHtmlResource + "</body></html>";
    }    
	public void setHtmlResource(String htmlResource){
        mHtmlResource = htmlResource;
    }
	
	public void setFSBannerHeight(int fsbannerheight){
		mFSBannerHeight = fsbannerheight;
		Log.v(TAG, "mFSBannerHeight:"+mFSBannerHeight);		
	}
	
	public int getFSBannerHeight(){
		return mFSBannerHeight;
	}
	
	public void setFSBannerWidth(int fsbannerwidth){
		mFSBannerWidth = fsbannerwidth;
		Log.v(TAG, "mFSBannerWidth:"+mFSBannerWidth);		
	}
	
	public int getFSBannerWidth(){
		return mFSBannerWidth;
	}
}
