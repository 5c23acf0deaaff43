package ru.raltevio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <h3>Руководство пользователя</h3>
 * <p>
 * RalteVioView позволяет показывать в Вашей программе растровые или анимационные (gif, флеш) баннеры.
 * Вы можете задавать размер загружаемой картинки, масштаб отображения RalteVioView и параметры проигрывания баннера. Баннеры
 * могут быть как статичными, так и анимационными. Вы можете указывать где отображать баннер, на всём доступном пространстве
 * или в рамках заданного размера. Также можно указать, разворачивать ли его (если это настроено на сервере).
 * Можно указать будет ли использоваться для загрузки данных wifi или не wifi соединение, использовать ли кеш для загрузки баннера
 * и показывать ли стандартный алерт диалог при клике на баннер. 	
 * <p>
 * <h3>Возможности</h3>
 * <br>-Показ растровых и анимационных баннеров.</br>
 * <br>-Работа с кешем.</br>
 * <br>-Показ экспандид баннера.</br>
 * <br>-Временное ограничение показа баннера.</br>
 * <br>-Показ предупреждающего диалога перед переходом по ссылке.</br>
 * <br>-Одиночные клики по баннеру.</br>
 * <br>-Использование WIFI или не wifi соединение.</br>
 *
 */
public final class RalteVioView extends ViewGroup {

	private static final String TAG = "RalteVioView";
	private static final boolean LOCAL_LOG = false;
	private static final boolean LOCAL_LOGV = false;

	Context context;

	public static final String WIDTH_PARAM = "&pdw=";
	public static final String HEIGHT_PARAM = "&pdh=";
	private final RalteVioConfig mConfig = new RalteVioConfig(); // our configuration

	private RalteVioWebView mWebView = null; // view to show the RalteVioView

	private ProgressBar mProgressBar = null; // progress bar while loading data or image
	private RalteVioSplashBanner mExpandedBanner = null;

	private Dialog mCustomConfirmationDialog = null; // stored dialog

	private RelativeLayout mTopBar;
	private TextView mTimeLine;
	private Button mBtnClose;
	private Button mRealCloseBtn;

	private boolean mShowDialog = true; // do we need to show confirmation dialog

	/**
	 * These three stay -1 until the first onMeasure.
	 */
	private int mRealScale = -1; // scale actually applied, in percent
	private int mWebViewWidth = -1; // computed size
	private int mWebViewHeight = -1; // computed size

	private RalteVioData mAdsData = null; // data loaded for the banner
	private String mRedirectUrl = null;

	private RalteVioDataLoader.XmlLoadingTask mBannerDataLoadingTask = null;
	private DataCallback mDataCallback = null;

	private Throwable mLastLoadingException = null;

	// for manually loading
	private boolean mLoadImageOnCheckFinished;
	private boolean mNeedLoadControl;
	private boolean mNeedLoadExpand;

	private boolean mIsLoading;
	private boolean mBannerShown;
	private boolean mImageLoaded;

	private RalteVioTimer mTimer = null;

	private RalteVioData mTemporaryData;

	private boolean mFlagFS = false; // if true, FS-mode enabled.

	// listeners
	private OnDataLoadingFailedListener mOnLoadingFailedListener = null; // listens to errors in loading XML
	private OnNoBannerDataListener mOnNoBannerListener = null; // listens to no banner data
	private OnDataLoadedListener mOnDataLoadedListener = null; // listens to data loaded
	private OnImageLoadedListener mOnImageLoadedListener = null; // listens to image loaded
	private OnImageLoadingFailedListener mOnImageLoadingFailedListener = null; // listens to image loading failed
	private OnBannerClickListener mOnBannerClickListener = null; // listens to click on banner
	private OnPressedOKListener mOnPressedOKListener = null; // listens to click on OK in dialog
	private OnPressedCancelListener mOnPressedCancelListener = null; // listens to click on Cancel in dialog
	private OnDialogClosedListener mOnDialogClosedListener = null; // listens to dialog close
	private OnDialogCancelledListener mOnDialogCancelledListener = null; // listens to dialog cancel
	private OnBannerShownListener mOnBannerShownListener = null; // listens to banner visibility
	private OnBannerHiddenListener mOnBannerHiddenListener = null; // listens to banner visibility
	private OnExpandedImageLoadedListener mOnExpandedImageLoadedListener = null; // listens to image loaded
	private OnExpandedImageFailedListener mOnExpandedImageFailedListener = null; // listens to image loading failed
	private OnExpandedBannerClickedListener mOnExpandedBannerClickedListener = null; // listens to click on banner
	private OnExpandedBannerClosedListener mOnExpandedBannerClosedListener = null; // listens to expanded banner close
	private OnTimeOutListener mOnTimeOutListener = null; // listens to banner timeout

	private boolean isConstructed = false; // to check if we were constructed correctly

	public RalteVioView(Context context) {
		super(context);
		initRalteVioManager(context);
		// Set before initialize so no load starts: there is no URL yet, and loadBannerData would
		// throw.
		mConfig.manualLoading = true;
		initialize(context);
	}

	public RalteVioView(Context context, String bannerUrl, int bannerWidth, int bannerHeight, boolean useWifiOnly)
			throws IllegalArgumentException {
		super(context);
		initRalteVioManager(context);
		// Config is filled before initialize, which may start loading with mRalteVioXmlUri and
		// useWifiOnly.
		if (bannerWidth < 1 || bannerHeight < 1) {
			throw new IllegalArgumentException("Illegal banner size: width and height must be positive");
		}
		mConfig.bannerWidth = bannerWidth;
		mConfig.bannerHeight = bannerHeight;
		mConfig.mRalteVioXmlUri = parseBannerUrl(addWidthAndHeightToUrl(bannerUrl));

		mConfig.useWifiOnly = useWifiOnly;
		initialize(context);
	}

	public void setUserAgent(String userAgent) {
		// Static field, so this affects every RalteVioView.
		RalteVioConfig.sUserAgent = userAgent;
	}

	public RalteVioView(Context context, String bannerUrl, boolean fullscreenMode) throws IllegalArgumentException {
		super(context);
		// mFlagFS must be set before initialize so that any load it starts waits for the data. If
		// no load was started or it gave no result within the data timeout, mTemporaryData stays
		// null and the configured size is kept.
		mFlagFS = fullscreenMode;
		initRalteVioManager(context);
		mConfig.mRalteVioXmlUri = parseBannerUrl(addWidthAndHeightToUrl(bannerUrl));
		initialize(context);
		if (mTemporaryData != null) {
			if (mTemporaryData.getFSBannerWidth() < 1 || mTemporaryData.getFSBannerHeight() < 1) {
				throw new IllegalArgumentException("Illegal banner size: width and height must be positive");
			}
			mConfig.bannerWidth = mTemporaryData.getFSBannerWidth();
			mConfig.bannerHeight = mTemporaryData.getFSBannerHeight();
		}
	}

	private String addWidthAndHeightToUrl(String bannerUrl) {

		// Screen size is appended only when the URL lacks the parameter, so a size already in the
		// URL wins. Example: "...?p=1" on a 720x1280 screen becomes "...?p=1&pdw=720&pdh=1280".
		// Parameters start with '&', so the URL is expected to already have a query part.
		if (!bannerUrl.contains(WIDTH_PARAM)) {
			bannerUrl += WIDTH_PARAM + Utils.getScreenWidth(getContext());
		}
		if (!bannerUrl.contains(HEIGHT_PARAM)) {
			bannerUrl += HEIGHT_PARAM + Utils.getScreenHeight(getContext());
		}
		Log.d(TAG, "addWidthAndHeightToUrl : " + bannerUrl);

		return bannerUrl;
	}

	/**
	 * Turns the checked URISyntaxException into an unchecked IllegalArgumentException, keeping the
	 * cause.
	 */
	private static URI parseBannerUrl(String bannerUrl) throws IllegalArgumentException {
		try {
			return new URI(bannerUrl);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Illegal banner url.", e);
		}
	}

	public RalteVioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initRalteVioManager(context);
		RalteVioConfig.parseAttributes(mConfig, attrs);
		initialize(context);
	}

	public RalteVioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initRalteVioManager(context);
		RalteVioConfig.parseAttributes(mConfig, attrs);
		initialize(context);
	}

	@SuppressWarnings("deprecation")
	private static void initRalteVioManager(Context context) {
		AdManager.init(context);
		RalteVioDataLoader.init(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Any ACTION_UP outside the full-screen close button counts as a banner click, outside
			// fullscreen too. The event is still passed on to the children afterwards; one that
			// closed the banner goes on as a cancel, so the close button's click does not hide it
			// again.
			if (handleCloseTap(ev.getX(), ev.getY())) {
				onBannerClicked();
			} else {
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns false, after hiding the banner, when a fullscreen tap lands inside mRealCloseBtn's
	 * hit rect. Returns true when the tap counts as a banner click.
	 */
	private boolean handleCloseTap(float x, float y) {
		if (mConfig.isFullscreen) {
			Rect rect = new Rect();
			mRealCloseBtn.getHitRect(rect);
			if (rect.contains((int) x, (int) y)) {
				hideBanner();
				return false;
			} else {
				return true;
			}

		} else {
			return true;
		}
	}

	/**
	 * Common module initialization.
	 */
	private void initialize(Context context) {
		if (!isUiThread()) {
			throw new IllegalStateException("Called from wrong thread");
		}
		this.context = context;

		// Create top bar with close button and timeout text
		mTopBar = new RelativeLayout(context);
		mTopBar.setVisibility(View.GONE);
		mTopBar.setBackgroundColor(mConfig.barColor);
		mTopBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mTopBar);
		mBtnClose = RalteVioUiBuilder.buildCloseBtn(context, mConfig.closeBtnResource);
		mTopBar.addView(mBtnClose, RalteVioUiBuilder.CLOSE_BTN_LAYOUT_PARAMS);
		mTimeLine = RalteVioUiBuilder.buildTimeoutLine(context);
		mTopBar.addView(mTimeLine, RalteVioUiBuilder.TIMEOUT_LINE_LAYOUT_PARAMS);
		mTimeLine.setVisibility(View.GONE);
		mRealCloseBtn = RalteVioUiBuilder.buildRealCloseBtn(context);
		addView(mRealCloseBtn);
		mRealCloseBtn.setOnClickListener(closeListener);
		mRealCloseBtn.setVisibility(View.GONE);

		// Lets start it now!
		if (!mConfig.manualLoading) {
			loadBannerData();
		}

		// Set last so constructNPE messages show whether construction finished.
		isConstructed = true;
	}

	View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideBanner();
		}
	};

	private boolean isUiThread() {
		return (Looper.getMainLooper() == Looper.myLooper());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Must run first: it sets the sizes used by resolveSize below and the web view layout
		// params measured next.
		updateWebViewSize(widthMeasureSpec, heightMeasureSpec);

		if (mProgressBar != null) {
			measureChild(mProgressBar, widthMeasureSpec, heightMeasureSpec);
		}
		if (mWebView != null) {
			measureChild(mWebView, widthMeasureSpec, heightMeasureSpec);
		}
		if (mTopBar != null) {
			measureChild(mTopBar, widthMeasureSpec, heightMeasureSpec);
		}
		if (mRealCloseBtn != null && mConfig.isFullscreen) {
			measureChild(mRealCloseBtn, widthMeasureSpec, heightMeasureSpec);
		}
		int width = resolveSize(mWebViewWidth, widthMeasureSpec);
		int height = resolveSize(mWebViewHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Updates mRealScale, mWebViewWidth and mWebViewHeight fields.
	 */
	private void updateWebViewSize(int widthMeasureSpec, int heightMeasureSpec) {
		float scale = mConfig.scale / 100.0f;
		if (mConfig.isFullscreen) {
			// Fullscreen sizing uses the bar height whatever its visibility, while onLayout uses
			// getCurrentTopBarHeight.
			int textHeight = getTopBarHeight();
			scale = RalteVioUiBuilder.resolveScale(widthMeasureSpec, heightMeasureSpec, mConfig.bannerWidth,
					mConfig.bannerHeight, textHeight, mConfig.scale);
		} else {
			int desiredWidth = mConfig.bannerWidth * mConfig.scale / 100;
			int availableWidth = View.resolveSize(desiredWidth, widthMeasureSpec);
			// Outside fullscreen the scale follows the width the parent allows, capped at 1.65.
			// Example: bannerWidth 320 in an EXACTLY 600 spec gives 1.875, capped to 1.65, so
			// mRealScale 165 and width 528.
			scale = Math.min((float) availableWidth / mConfig.bannerWidth, RalteVioConfig.MAX_SCALE);
		}
		mRealScale = (int) (scale * 100.0f);
		// Scale is cut to a whole percent first, and width and height come from that rounded value
		// so they match setInitialScale. Example: bannerWidth 320 with 500 px available gives
		// 1.5625, mRealScale 156, width (int)(320 * 1.56) = 499.
		scale = mRealScale / 100.0f;
		mWebViewWidth = (int) (mConfig.bannerWidth * scale);
		mWebViewHeight = (int) (mConfig.bannerHeight * scale);
		if (mWebView != null) {
			mWebView.setLayoutParams(new LinearLayout.LayoutParams(mWebViewWidth, mWebViewHeight));
			mWebView.setInitialScale(mRealScale);
		}
	}

	/**
	 * Returns the height of the visible topBar or 0 if it doesn't exist or isn't visible.
	 */
	private int getCurrentTopBarHeight() {
		return ((mTopBar != null && mTopBar.getVisibility() == View.VISIBLE) ? (mTopBar.getHeight() + 1) : 0);
	}

	/**
	 * Returns the height of topBar or 0 if it doesn't exist.
	 */
	private int getTopBarHeight() {
		return (mTopBar != null) ? (mTopBar.getHeight() + 1) : 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int maxX = right - left;
		int maxY = bottom - top;
		int cx = maxX / 2;
		int cy = maxY / 2;
		if (mConfig.showProgressBar) {
			if (mProgressBar == null) {
				addProgressBar();
			} else {
				RalteVioUiBuilder.layoutCentered(mProgressBar, cx, cy);
			}
		}
		if (mWebView != null) {
			// Passes half the visible bar height, 0 when the bar is not VISIBLE. Example: bar
			// height 40 gives (40 + 1) / 2 = 20.
			RalteVioUiBuilder.layoutCentered(mWebView, cx, cy, 0, getCurrentTopBarHeight() / 2);
		}
		if (mTopBar != null) {
			RalteVioUiBuilder.layoutAt(mTopBar, 0, 0);
		}
		if (mRealCloseBtn != null && mConfig.isFullscreen) {
			RalteVioUiBuilder.layoutCornered(mRealCloseBtn, maxX, 0);
		}
		updateBackground();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopTimer();
		// Pending redirect is dropped on detach, and the timer is stopped and released.
		mRedirectUrl = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Always throws. The RuntimeException return type only lets callers write "throw
	 * constructNPE(...)". The message carries construction, thread and manual-loading state.
	 */
	private RuntimeException constructNPE(String varName) {
		throw new NullPointerException(varName + "==null. " + "isC=" + isConstructed //
				+ ", isUIT=" + isUiThread()//
				+ ", isML=" + mConfig.manualLoading);

	}

	void updateTopBar() {
		if (!isUiThread()) {
			throw new IllegalStateException("Called from wrong thread");
		}
		if (mTopBar == null) {
			throw constructNPE("mTopBar");
		}
		if (mBtnClose == null) {
			throw constructNPE("mBtnClose");
		}
		if (mRealCloseBtn == null) {
			throw constructNPE("mRealCloseBtn");
		}

		if (!mConfig.isFullscreen) {
			mTopBar.setVisibility(View.GONE);
			mBtnClose.setVisibility(View.GONE);
			mRealCloseBtn.setVisibility(View.GONE);
		} else {
			// INVISIBLE rather than GONE while loading keeps the bar's space in the layout.
			int visibleIfLoaded = mIsLoading ? View.INVISIBLE : View.VISIBLE;

			mTopBar.setVisibility(visibleIfLoaded);
			mBtnClose.setVisibility(visibleIfLoaded);

			// The real close button is 16 px wider and taller than the visible one, e.g. 48x48
			// becomes 64x64. handleCloseTap tests taps against this bigger rect.
			int closeBtnWidth = mBtnClose.getMeasuredWidth() + 16;
			int closeBtnHeight = mBtnClose.getMeasuredHeight() + 16;
			LayoutParams lp = new LayoutParams(closeBtnWidth, closeBtnHeight);
			mRealCloseBtn.setLayoutParams(lp);

			mRealCloseBtn.setVisibility(visibleIfLoaded);
			boolean needToShowTimeLine;
			try {
				needToShowTimeLine = mAdsData != null && mAdsData.hasTimeout();
			} catch (NullPointerException e) {
				throw constructNPE("mAdsData");
			}
			// Timer text is shown only when the data has a timeout. Otherwise the bar background
			// is set fully transparent.
			if (needToShowTimeLine) {
				if (mTimeLine == null) {
					throw constructNPE("mTimeLine");
				}

				mTimeLine.setVisibility(visibleIfLoaded);
				mTopBar.setBackgroundColor(mConfig.barColor);
				if (mTimer != null) {
					mTimeLine.setText(mAdsData.getTimerText() + "..." + mTimer.getTimeLeft());
					mTimeLine.setTextColor(mAdsData.getTextColor());
				}
			} else {
				if (mTimeLine == null) {
					throw constructNPE("mTimeLine");
				}

				mTimeLine.setVisibility(View.GONE);
				mTopBar.setBackgroundColor(Color.TRANSPARENT);
			}

		}
	}

	/**
	 * Order: non-zero data background colour, then configured resource, then configured colour.
	 * The super setters are used so the applied value is not written back into mConfig by the
	 * overrides below.
	 */
	private void updateBackground() {
		if (mAdsData != null && mAdsData.getBkgColor() != 0) {
			super.setBackgroundColor(mAdsData.getBkgColor());
		} else if (mConfig.bkgResource != 0) {
			super.setBackgroundResource(mConfig.bkgResource);
		} else {
			super.setBackgroundColor(mConfig.bkgColor);
		}
	}

	private void initTimer() {
		if (mAdsData != null && mAdsData.hasTimeout()) {
			mTimer = new RalteVioTimer(this, mAdsData);
		}
	}

	private void startTimer() {
		if (mTimer != null) {
			mTimer.start();
		}
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.stop();
			// Nulled so startTimer does nothing until initTimer creates a new timer from fresh
			// data.
			mTimer = null;
		}
	}

	private void pauseTimer() {
		if (mTimer != null) {
			mTimer.setPaused(true);
		}
	}

	private void unpauseTimer() {
		if (mTimer != null) {
			mTimer.setPaused(false);
		}
	}

	private void updateProgressBar() {
		if (mIsLoading && mConfig.showProgressBar) {
			showProgressBar();
		} else {
			hideProgressBar();
		}
	}

	private void showProgressBar() {
		if (mConfig.showProgressBar) {
			if (mProgressBar == null) {
				addProgressBar();
			}
			mProgressBar.setVisibility(View.VISIBLE);

		}
	}

	private void hideProgressBar() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
	}

	private void addProgressBar() {
		Log.v(TAG, "Adding PB...");
		Context context = getContext();
		mProgressBar = new ProgressBar(context);
		mProgressBar.setIndeterminate(true);
		addView(mProgressBar);
	}

	// AdManager -> onMediaChecked()
	void onMediaChecked() {
		// Flag is cleared before loading so a repeated media-check callback does not start loading
		// twice.
		if (mLoadImageOnCheckFinished) {
			mLoadImageOnCheckFinished = false;
			beginImageLoading();
		}
	}

	// DataCallback -> onDataLoaded()
	void onDataLoaded(RalteVioData data) {
		// Resets per-banner state: the load pixel is owed again, and onBannerShown may fire once
		// more for this data.
		mAdsData = data;
		mImageLoaded = false;
		mBannerShown = false;
		mNeedLoadControl = true;
		initTimer();
		// Rule for every report* call: a listener returning true consumes the event and skips the
		// default action. Here the host must then call loadBannerImage itself.
		if (reportDataLoaded())
			return;
		loadBannerImage();
	}

	// DataCallback -> onDataLoadingFailed()
	void onDataLoadingFailed(Throwable t) {
		t.printStackTrace();
		// reportDataLoadingFailed stores t in mLastLoadingException even when no listener is set.
		if (reportDataLoadingFailed(t))
			return;
		hideBanner();
	}

	// DataCallback -> onNoBannerData()
	void onNoBannerData() {
		if (reportNoBanner())
			return;
		hideBanner();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Fires once per loaded data, because mBannerShown stays true until onDataLoaded resets
		// it.
		if (mImageLoaded && !mBannerShown && mWebView != null && mWebView.getVisibility() == View.VISIBLE) {
			mBannerShown = true;
			onBannerShown();
		}
	}

	// onDraw() -> onBannerShown()
	void onBannerShown() {
		// The timer starts even when the shown listener consumes the event. Only the load pixel is
		// skipped.
		startTimer();
		if (reportBannerShown())
			return;
		loadControlPixel();
	}

	// hideBanner() -> onBannerHidden()
	void onBannerHidden() {
		if (reportBannerHidden())
			return;
		// Close pixel is sent only if the image had loaded.
		if (mImageLoaded) {
			loadCloseControl();
		}
	}

	// dispatchTouchEvent()/RalteVioClickListener -> onBannerClicked()
	void onBannerClicked() {
		if (mAdsData == null)
			return;
		// Clicks are ignored without data, or when there is no click URL and nothing to expand.
		if (mAdsData.isClickUrlEmpty() && !mAdsData.isExpandable())
			return;
		if (reportBannerClicked())
			return;
		processClickOnBanner();
	}

	// if (mShowDialog) -> *DialogOnClick -> onOkClicked/onCancelClicked()
	void onOkClicked() {
		if (reportOkClicked())
			return;
		openAdsUrl();
	}

	// if (mShowDialog) -> *DialogOnClick -> onOkClicked/onCancelClicked()
	void onCancelClicked() {
		// Pending redirect is cleared before the listener, so a later click falls back to the data
		// click URL.
		mRedirectUrl = null;
		if (reportCancelClicked())
			return;
	}

	// showDefaultDialog() -> onDialogClosed()
	void onDialogClosed() {
		unpauseTimer();
		if (reportDialogClosed())
			return;
		// In fullscreen both dialog buttons hide the banner afterwards. A back-key cancel goes
		// through onDialogCancelled and does not.
		if (mConfig.isFullscreen) {
			hideBanner();
		}
	}

	// if (mShowDialog) -> *DialogCancel()
	void onDialogCancelled() {
		unpauseTimer();
		if (reportDialogCancelled())
			return;
	}

	// RalteVioSplashBanner -> onExpImageLoaded()
	void onExpImageLoaded() {
		// loadExpandControl sends the pixel only once the small banner has been shown.
		mNeedLoadExpand = true;
		if (reportExpandedImageLoaded())
			return;
		loadExpandControl();
	}

	// RalteVioSplashBanner -> onExpImageFailed()
	void onExpImageFailed() {
		if (reportExpandedImageFailed())
			return;
		hideExpandedBanner();
	}

	// ExpandedClickListener.onClick() -> onExpBannerClicked()
	void onExpBannerClicked() {
		if (reportExpandedBannerClicked())
			return;
		processClickOnBanner();
	}

	// RalteVioSplashBanner -> onExpBannerClosed()
	void onExpBannerClosed() {
		// Cleared before the listener so isBannerExpanded is false whatever the listener returns.
		mExpandedBanner = null;
		if (reportExpandedBannerClosed())
			return;
		loadCloseControl();
	}

	// RalteVioTimer -> onTimedOut()
	void onTimedOut() {
		if (reportTimeOut())
			return;
		hideBanner();
	}

	/**
	 * Sets, if it is necessary to use dialog.
	 */
	public void setShowDialog(boolean showDialog) {
		mShowDialog = showDialog;
	}

	private void showDefaultDialog() {

		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		if (mConfig.confirmMessageRes > 0) {
			b.setMessage(mConfig.confirmMessageRes);
		} else {
			b.setMessage(mConfig.confirmMessageText);
		}
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onOkClicked();
				onDialogClosed();
			}
		};
		if (mConfig.confirmPositiveRes > 0) {
			b.setPositiveButton(mConfig.confirmPositiveRes, yesListener);
		} else {
			b.setPositiveButton(mConfig.confirmPositiveText, yesListener);
		}
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onCancelClicked();
				onDialogClosed();
			}
		};
		if (mConfig.confirmNegativeRes > 0) {
			b.setNegativeButton(mConfig.confirmNegativeRes, noListener);
		} else {
			b.setNegativeButton(mConfig.confirmNegativeText, noListener);
		}
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onDialogCancelled();
			}
		};
		b.setOnCancelListener(cancelListener);

		if (mShowDialog) {
			b.create().show();
		} else {
			// With dialogs off, the builder is discarded and the OK path runs directly, including
			// the fullscreen hide.
			onOkClicked();
			onDialogClosed();
		}

	}

	/**
	 * Begins image loading into the web view, creating it on first use.
	 */
	private void beginImageLoading() {
		Log.d(TAG, "BEGIN IMAGE LOADING");
		if (mAdsData == null)
			return;
		// Created on first use with the size from the last measure. Before any measure those
		// fields are still -1.
		if (mWebView == null) {
			mWebView = RalteVioUiBuilder.buildWebView(
					RalteVioView.this,
					getContext(), new AdImageListener(), //
					mWebViewWidth, mWebViewHeight, mRealScale);
			// Index 0 puts the web view first in the child order, so the top bar and close button
			// added in initialize draw over it.
			addView(mWebView, 0);
		}
		// Hidden until AdImageListener reports the image, which calls showBanner.
		mWebView.setVisibility(INVISIBLE);
		mIsLoading = true;
		updateTopBar();
		updateProgressBar();
		// Formats other than V1 and V2 leave the view in the loading state with nothing loaded.
		switch (mAdsData.getFormatVersion()) {
		case V1:
			Log.d(TAG, "BEGIN IMAGE LOADINGV1");
			String staticUrl = mAdsData.getStaticBannerUrl();
			String flashUrl = mAdsData.getFlashBannerUrl();
			String gifUrl = mAdsData.getAnimatedBannerUrl();

			Log.d("USECACHING:", String.valueOf(mConfig.useCaching));
			mWebView.loadBanner(getBestUrl(staticUrl, gifUrl, flashUrl), mConfig.useCaching);
			break;
		case V2:
			Log.d(TAG, "BEGIN IMAGE LOADINGV2");
			mWebView.loadHtmlData(mAdsData.getHtmlResource());
			break;
		default:
			break;
		}

	}

	private String getBestUrl(String staticUrl, String gifUrl, String flashUrl) {
		// Preference is flash, then GIF, then static. Each needs a non-null URL, its config flag
		// and device support. The static URL is returned as is, even if null.
		if (flashUrl != null && mConfig.useFlash && AdManager.isFlashSupported()) {
			return flashUrl;
		} else if (gifUrl != null && mConfig.useAnimatedGif && AdManager.isGifAnimationSupported()) {
			return gifUrl;
		} else {
			return staticUrl;
		}
	}

	/**
	 * Getter for RalteVioData.
	 * 
	 * @return RalteVioData or null if not loaded
	 */
	public RalteVioData getRalteVioData() {
		return mAdsData;
	}

	/**
	 * Tells RalteVioView to load banner information from current URL.
	 */
	public void loadBannerData() {
		// verify
		if (!isUiThread()) {
			throw new IllegalStateException("Called from wrong thread");
		}
		if (mConfig.mRalteVioXmlUri == null) {
			throw new IllegalStateException("Banner URL is not specified.");
		}

		// update options
		mAdsData = null;

		// update view
		stopTimer();
		mIsLoading = true;
		updateProgressBar();
		updateTopBar();
		updateBackground();

		// Any earlier task is cancelled, interrupting it if running, before a new task and
		// callback replace it.
		if (mBannerDataLoadingTask != null) {
			mBannerDataLoadingTask.cancel(true);
		}
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.setVisibility(INVISIBLE);
		}

		mDataCallback = new DataCallback();
		mBannerDataLoadingTask = RalteVioDataLoader.loadRalteVioData(mConfig.mRalteVioXmlUri, mConfig.useWifiOnly, mDataCallback, mConfig.dataTimeout);
		try {
			// in FS-mode the banner size comes from the data, so wait for it
			if (mFlagFS) {
				// Blocks the calling thread until the task ends, for at most the data timeout. The
				// result fills mTemporaryData, which the FS constructor reads for the banner size. On
				// interruption, failure or timeout mTemporaryData keeps its earlier value.
				mTemporaryData = mBannerDataLoadingTask.get(mConfig.dataTimeout, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Call only when data is loaded.
	 */
	public void loadBannerImage() {
		Log.d(TAG, "loadBannerImage");
		// Image loading waits for AdManager's media check, since getBestUrl consults its flash and
		// GIF support. onMediaChecked resumes it.
		if (AdManager.isMediaCheckFinished()) {
			beginImageLoading();
		} else {
			mLoadImageOnCheckFinished = true;
			AdManager.waitForMediaCheck(this);
		}
	}

	private void loadControlPixel() {
		// Load pixel is sent at most once per loaded data, and only after the banner was drawn.
		if (mNeedLoadControl && mBannerShown && mAdsData != null) {
			mNeedLoadControl = false;
			RalteVioDataLoader.loadControlPixel(mConfig.useWifiOnly, mAdsData.getLoadControlUri());
			return;
		}
	}

	/**
	 * Shows banner
	 */
	public void showBanner() {
		mIsLoading = false;
		updateProgressBar();
		updateTopBar();
		updateBackground();
		if (mWebView != null) {
			mWebView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Hides banner.
	 */
	public void hideBanner() {
		// In fullscreen GONE frees the layout space, otherwise INVISIBLE keeps it. The
		// setVisibility override hides the web view too.
		if (mConfig.isFullscreen) {
			setVisibility(GONE);
		} else {
			setVisibility(INVISIBLE);
		}
		onBannerHidden();
	}

	/**
	 * Reports that user has clicked at the banner
	 * 
	 * @return true, if click is processed, false otherwise
	 */
	public boolean processClickOnBanner() {
		if (mAdsData == null) {
			return false;
		}
		// A V2 (HTML) banner is only clickable through processClickOnBanner(String) with a
		// redirect URL.
		if ((mAdsData.getFormatVersion() == RalteVioData.FormatVersion.V2) && (mRedirectUrl == null)) {
			return false;
		}
		// An expandable banner first opens its expanded form. The URL or dialog then follows a
		// click on the expanded one.
		if (mAdsData.isExpandable() && !isBannerExpanded()) {
			showExpandedBanner();
			return true;
		} else if (!mConfig.needToShowConfirmation) {
			openAdsUrl();
			return true;
		} else {
			// Timer is paused while the dialog is up. onDialogClosed and onDialogCancelled resume
			// it.
			pauseTimer();
			if (mCustomConfirmationDialog != null) {
				mCustomConfirmationDialog.show();
			} else {
				showDefaultDialog();
			}
			return true;
		}
	}

	public boolean processClickOnBanner(String redirectUrl) {
		mRedirectUrl = redirectUrl;
		return processClickOnBanner();
	}

	/**
	 * Opens ads url in browser
	 */
	public void openAdsUrl() {
		if (mAdsData == null) {
			return;
		}
		String url;
		// The redirect URL is used once, then cleared. Otherwise the data click URL is opened.
		if (mRedirectUrl != null) {
			url = mRedirectUrl;
			mRedirectUrl = null;
		} else {
			url = mAdsData.getClickUrl();
		}
		Context context = getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(Intent.createChooser(intent, "Open URL with.."));
	}

	private void loadExpandControl() {
		if (mNeedLoadExpand && mBannerShown && mAdsData != null) {
			mNeedLoadExpand = false;
			RalteVioDataLoader.loadExpandControl(mConfig.useWifiOnly, mAdsData.getExpandControlUri());
			return;
		}
	}

	private void loadCloseControl() {
		if (mAdsData == null) {
			return;
		}
		// Close pixel is sent on every call. There is no once-only flag here, unlike the load and
		// expand pixels.
		RalteVioDataLoader.loadCloseControl(mConfig.useWifiOnly, mAdsData.getCloseControlUri());
	}

	/**
	 * Shows expanded banner on the full screen. RalteVioData expandable must be true Does not rely on full screen options.
	 */
	public boolean showExpandedBanner() {
		if (mAdsData == null || !mAdsData.isExpandable()) {
			return false;
		}
		// Already expanded: report success without opening a second splash.
		if (isBannerExpanded()) {
			return true;
		}
		RalteVioSplashBanner.ExpandedBannerParameters params = new RalteVioSplashBanner.ExpandedBannerParameters();
		String staticUrl = mAdsData.getExpStaticBannerUrl();
		String gifUrl = mAdsData.getExpAnimatedBannerUrl();
		String flashUrl = mAdsData.getExpFlashBannerUrl();
		params.adUrl = getBestUrl(staticUrl, gifUrl, flashUrl);
		params.setSize(mConfig.expandedWidth, mConfig.expandedHeight);
		params.showProgress = mConfig.showProgressBar;
		params.useCache = mConfig.useCaching;
		params.closeBtnResource = mConfig.closeBtnResource;
		mExpandedBanner = new RalteVioSplashBanner(getContext(), this, new ExpandedClickListener(), params);
		mExpandedBanner.show();
		return true;
	}

	/**
	 * Hides expanded banner.
	 */
	public void hideExpandedBanner() {
		if (isBannerExpanded()) {
			mExpandedBanner.dismiss();
			mExpandedBanner = null;
		}
	}

	public boolean isBannerExpanded() {
		if (mExpandedBanner != null) {
			return true;
		} else {
			return false;
		}
	}

	private class DataCallback implements RalteVioDataLoader.RalteVioDataCallback {

		@Override
		public void onDataFailed(Throwable t) {
			onDataLoadingFailed(t);
		}

		@Override
		public void onDataReceived(RalteVioData data) {
			onDataLoaded(data);
		}

		@Override
		public void onNoBanner() {
			onNoBannerData();
		}

	}

	/**
	 * That's a simple image listener for stopping loading and hiding the progress bar when image is loaded.
	 * 
	 */
	private class AdImageListener implements RalteVioImageListener {

		@Override
		public void onImageLoaded() {
			mImageLoaded = true;
			if (reportImageLoaded())
				return;
			showBanner();
		}

		@Override
		public void onImageLoadingFailed() {
			if (reportImageLoadingFailed())
				return;
			hideBanner();
		}

	}

	private class RalteVioClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			onBannerClicked();
		}
	}

	private class ExpandedClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Clicks on the expanded banner are ignored when the data click URL is empty.
			if (!mAdsData.isClickUrlEmpty()) {
				onExpBannerClicked();
			}
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// The web view mirrors this view's visibility. onDraw checks the web view's visibility
		// before reporting the banner shown.
		super.setVisibility(visibility);
		if (mWebView != null) {
			mWebView.setVisibility(visibility);
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		// Stored so updateBackground reapplies it on later layouts and loads. A non-zero data
		// colour still takes precedence.
		mConfig.bkgColor = color;
		super.setBackgroundColor(color);
	}

	@Override
	public void setBackgroundResource(int resId) {
		mConfig.bkgResource = resId;
		super.setBackgroundResource(resId);
	}

	public void setBarColor(int color) {
		mConfig.barColor = color;
		if (mTopBar != null) {
			mTopBar.setBackgroundColor(color);
		}
	}

	public void setCloseBtnResource(int resId) {
		mConfig.closeBtnResource = resId;
		if (mBtnClose != null) {
			RalteVioUiBuilder.setCloseButtonResource(mBtnClose, resId);
		}
	}

	public void setBannerUrl(String bannerUrl) throws IllegalArgumentException {
		// Takes effect on the next loadBannerData. Screen size is appended as in the constructors.
		mConfig.mRalteVioXmlUri = parseBannerUrl(addWidthAndHeightToUrl(bannerUrl));
	}

	public void setBannerSize(int bannerWidth, int bannerHeight) {
		mConfig.bannerWidth = bannerWidth;
		mConfig.bannerHeight = bannerHeight;
	}

	public void setExpandedSize(int expandedWidth, int expandedHeight) {
		mConfig.expandedWidth = expandedWidth;
		mConfig.expandedHeight = expandedHeight;
	}

	public void setFullscreen(boolean isFullscreen) {
		mConfig.isFullscreen = isFullscreen;
	}

	public void setCaching(boolean useCaching) {
		mConfig.useCaching = useCaching;
	}

	public void setUseWifiOnly(boolean wifiOnly) {
		mConfig.useWifiOnly = wifiOnly;
	}

	public void setDataTimeout(int timeoutMs) {
		mConfig.dataTimeout = timeoutMs;
	}

	public void setUseFlash(boolean useFlash) {
		mConfig.useFlash = useFlash;
	}

	public void setUseAnimGif(boolean useAnimGif) {
		mConfig.useAnimatedGif = useAnimGif;
	}

	public void setProgressbar(boolean showProgressbar) {
		mConfig.showProgressBar = showProgressbar;
		updateProgressBar();
	}

	public void setScale(int scale) {
		mConfig.scale = scale;
	}

	public int getScale() {
		return mConfig.scale;
	}
	/**
	 * Gets real scale after RalteVioView became visible
	 */
	public int getRealScale() {
		// mRealScale stays -1 until the first measure; the configured scale is returned meanwhile.
		return mRealScale > 0 ? mRealScale : mConfig.scale;
	}

	public void setDialogText(String messageText, String positiveAnswer, String negativeAnswer) {
		mConfig.confirmMessageText = messageText;
		mConfig.confirmPositiveText = positiveAnswer;
		mConfig.confirmNegativeText = negativeAnswer;
	}

	public void setDialogText(int messageResId, int positiveAnswerResId, int negativeAnswerResId) {
		mConfig.confirmMessageRes = messageResId;
		mConfig.confirmPositiveRes = positiveAnswerResId;
		mConfig.confirmNegativeRes = negativeAnswerResId;
	}

	public void setConfirmationDialog(Dialog dialog) {
		mCustomConfirmationDialog = dialog;
	}

	public void setSkipDialog(boolean skipDialog) {
		mConfig.needToShowConfirmation = !skipDialog;
	}

	public void setOnLoadingFailedListener(OnDataLoadingFailedListener listener) {
		mOnLoadingFailedListener = listener;
	}

	public void setOnNoBannerListener(OnNoBannerDataListener listener) {
		mOnNoBannerListener = listener;
	}

	public void setOnDataLoadedListener(OnDataLoadedListener listener) {
		mOnDataLoadedListener = listener;
	}

	public void setOnImageLoadedListener(OnImageLoadedListener listener) {
		mOnImageLoadedListener = listener;
	}

	public void setOnImageLoadingFailedListener(OnImageLoadingFailedListener listener) {
		mOnImageLoadingFailedListener = listener;
	}

	public void setOnBannerClickListener(OnBannerClickListener listener) {
		mOnBannerClickListener = listener;
	}

	public void setOnPressedOKListener(OnPressedOKListener listener) {
		mOnPressedOKListener = listener;
	}

	public void setOnPressedCancelListener(OnPressedCancelListener listener) {
		mOnPressedCancelListener = listener;
	}

	public void setOnDialogClosedListener(OnDialogClosedListener listener) {
		mOnDialogClosedListener = listener;
	}

	public void setOnDialogCancelledListener(OnDialogCancelledListener listener) {
		mOnDialogCancelledListener = listener;
	}

	public void setOnBannerShownListener(OnBannerShownListener listener) {
		mOnBannerShownListener = listener;
	}

	public void setOnBannerHiddenListener(OnBannerHiddenListener listener) {
		mOnBannerHiddenListener = listener;
	}

	public void setOnExpandedImageLoadedListener(OnExpandedImageLoadedListener listener) {
		mOnExpandedImageLoadedListener = listener;
	}

	public void setOnExpandedImageFailedListener(OnExpandedImageFailedListener listener) {
		mOnExpandedImageFailedListener = listener;
	}

	public void setOnExpandedBannerClickedListener(OnExpandedBannerClickedListener listener) {
		mOnExpandedBannerClickedListener = listener;
	}

	public void setOnExpandedBannerClosedListener(OnExpandedBannerClosedListener listener) {
		mOnExpandedBannerClosedListener = listener;
	}

	public void setOnTimeOutListener(OnTimeOutListener listener) {
		mOnTimeOutListener = listener;
	}

	/**
	 * -->onDataLoaded()
	 */
	public interface OnDataLoadedListener {
		/**
		 * Called when data is loaded.
		 */
		public boolean onDataLoaded(RalteVioView ralteVioView);
	}

	private boolean reportDataLoaded() {
		return (mOnDataLoadedListener != null) ? mOnDataLoadedListener.onDataLoaded(this) : false;
	}

	/**
	 * -->onDataLoadingFailed()
	 */
	public interface OnDataLoadingFailedListener {

		/**
		 * Called when loading of banner data failed.
		 */
		public boolean onDataLoadingFailed(RalteVioView ralteVioView, Throwable exception);

	}

	private boolean reportDataLoadingFailed(Throwable t) {
		mLastLoadingException = t;
		return (mOnLoadingFailedListener != null) ? mOnLoadingFailedListener.onDataLoadingFailed(this, t) : false;
	}

	@Deprecated
	public void throwLastLoadingException() throws Throwable {
		if (mLastLoadingException != null) {
			throw mLastLoadingException;
		}
	}

	public Throwable getLastLoadingException() {
		return mLastLoadingException;
	}

	/**
	 * -->onNoBannerData()
	 */
	public interface OnNoBannerDataListener {
		/**
		 * Called when there is no banner to show.
		 */
		public boolean onNoBannerData(RalteVioView ralteVioView);
	}

	private boolean reportNoBanner() {
		return (mOnNoBannerListener != null) ? mOnNoBannerListener.onNoBannerData(this) : false;
	}

	/**
	 * -->onImageLoaded()
	 */
	public interface OnImageLoadedListener {
		/**
		 * Called when an image is successfully loaded and will be shown.
		 */
		public boolean onImageLoaded(RalteVioView ralteVioView);
	}

	private boolean reportImageLoaded() {
		return (mOnImageLoadedListener != null) ? mOnImageLoadedListener.onImageLoaded(this) : false;
	}

	/**
	 * -->onImageLoadingFailed()
	 */
	public interface OnImageLoadingFailedListener {
		/**
		 * Called when loading of an image failed.
		 */
		public boolean onImageLoadingFailed(RalteVioView ralteVioView);
	}

	private boolean reportImageLoadingFailed() {
		return (mOnImageLoadingFailedListener != null) ? mOnImageLoadingFailedListener.onImageLoadingFailed(this) : false;
	}

	/**
	 * -->onBannerClick()
	 */
	public interface OnBannerClickListener {
		/**
		 * Called when user clicks on banner
		 */
		public boolean onBannerClick(RalteVioView ralteVioView);
	}

	private boolean reportBannerClicked() {
		return (mOnBannerClickListener != null) ? mOnBannerClickListener.onBannerClick(this) : false;
	}

	/**
	 * -->onPressedOK()
	 */
	public interface OnPressedOKListener {
		/**
		 * Called when user clicks on Ok button in the alert dialog.
		 */
		public boolean onPressedOK(RalteVioView ralteVioView);
	}

	/**
	 * -->onPressedCancel()
	 */
	public interface OnPressedCancelListener {
		/**
		 * Called when user clicks on Cancel button in the alert dialog.
		 */
		public boolean onPressedCancel(RalteVioView ralteVioView);
	}

	private boolean reportOkClicked() {
		return (mOnPressedOKListener != null) ? mOnPressedOKListener.onPressedOK(this) : false;
	}

	private boolean reportCancelClicked() {
		return (mOnPressedCancelListener != null) ? mOnPressedCancelListener.onPressedCancel(this) : false;
	}

	/**
	 * -->onDialogClosed()
	 */
	public interface OnDialogClosedListener {
		/**
		 * Called when the confirmation dialog is closed by one of its buttons.
		 */
		public boolean onDialogClosed(RalteVioView ralteVioView);
	}

	/**
	 * -->onDialogCancelled()
	 */
	public interface OnDialogCancelledListener {
		/**
		 * Called when the confirmation dialog is cancelled.
		 */
		public boolean onDialogCancelled(RalteVioView ralteVioView);
	}

	private boolean reportDialogClosed() {
		return (mOnDialogClosedListener != null) ? mOnDialogClosedListener.onDialogClosed(this) : false;
	}

	private boolean reportDialogCancelled() {
		return (mOnDialogCancelledListener != null) ? mOnDialogCancelledListener.onDialogCancelled(this) : false;
	}

	/**
	 * -->onBannerShown()
	 */
	public interface OnBannerShownListener {
		/**
		 * Just as it says
		 */
		public boolean onBannerShown(RalteVioView ralteVioView);

	}

	/**
	 * -->onBannerHidden()
	 */
	public interface OnBannerHiddenListener {
		/**
		 * Just as it says
		 */
		public boolean onBannerHidden(RalteVioView ralteVioView);
	}

	/**
	 * -->onExpandedImageLoaded()
	 */
	public interface OnExpandedImageLoadedListener {
		public boolean onExpandedImageLoaded(RalteVioView ralteVioView);
	}

	/**
	 * -->onExpandedImageFailed()
	 */
	public interface OnExpandedImageFailedListener {
		public boolean onExpandedImageFailed(RalteVioView ralteVioView);
	}

	/**
	 * -->onExpandedBannerClicked()
	 */
	public interface OnExpandedBannerClickedListener {
		public boolean onExpandedBannerClicked(RalteVioView ralteVioView);
	}

	/**
	 * -->onExpandedBannerClosed()
	 */
	public interface OnExpandedBannerClosedListener {
		public boolean onExpandedBannerClosed(RalteVioView ralteVioView);
	}

	/**
	 * -->onTimeOut()
	 */
	public interface OnTimeOutListener {
		public boolean onTimeOut(RalteVioView ralteVioView);
	}

	private boolean reportBannerShown() {
		return (mOnBannerShownListener != null) ? mOnBannerShownListener.onBannerShown(this) : false;
	}

	private boolean reportBannerHidden() {
		return (mOnBannerHiddenListener != null) ? mOnBannerHiddenListener.onBannerHidden(this) : false;
	}

	private boolean reportExpandedImageLoaded() {
		return (mOnExpandedImageLoadedListener != null) ? mOnExpandedImageLoadedListener.onExpandedImageLoaded(this) : false;
	}

	private boolean reportExpandedImageFailed() {
		return (mOnExpandedImageFailedListener != null) ? mOnExpandedImageFailedListener.onExpandedImageFailed(this) : false;
	}

	private boolean reportExpandedBannerClicked() {
		return (mOnExpandedBannerClickedListener != null) ? mOnExpandedBannerClickedListener.onExpandedBannerClicked(this) : false;
	}

	private boolean reportExpandedBannerClosed() {
		return (mOnExpandedBannerClosedListener != null) ? mOnExpandedBannerClosedListener.onExpandedBannerClosed(this) : false;
	}

	private boolean reportTimeOut() {
		return (mOnTimeOutListener != null) ? mOnTimeOutListener.onTimeOut(this) : false;
	}

}
