/*
 * Shows a full-screen dialog with no title bar that loads one banner image into a web view,
 * centered and sized from ExpandedBannerParameters, with a close button at the top right. Loading
 * starts in onStart. It asks the web view for the banner and, if requested, shows a centered
 * indeterminate spinner. The ImageListener callbacks from the web view hide the spinner and report
 * success or failure to the parent view, and a failure also dismisses the dialog. Every measure
 * pass recomputes the web view's size and initial zoom so the banner fits the available space
 * without growing past its configured size.
 */
package ru.raltevio.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Класс для создания расширенного баннера показывающего большую картинку,
 * которая имеет крестик для закрытия.
 */
class RalteVioSplashBanner extends Dialog implements DialogInterface.OnDismissListener {

    private static final String TAG = RalteVioSplashBanner.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    private final RelativeLayout mMainLayout;
    private RalteVioWebView mWebView;
    private final RalteVioView mParent;
    private final ExpandedBannerParameters mParams;
    private ProgressBar mProgressBar;

    /**
     * @param context текущий контекст
     * @param parentAdView вызывающий View
     * @param adViewOnClickListener слушатель нажатий
     * @param params параметры расширенного баннера
     */
    public RalteVioSplashBanner(Context context, RalteVioView parentAdView,
                             View.OnClickListener adViewOnClickListener, ExpandedBannerParameters params) {
        super(context, android.R.style.Theme_NoTitleBar);

        // Registering itself as the dismiss listener means the parent hears of every close, both
        // from the close button and from a failed load.
        setOnDismissListener(this);

        mParent = parentAdView;
        mParams = params;

        // The MainLayout constructor assigns mWebView and reads mParams and mParent, so those two
        // fields must already be set here.
        mMainLayout = new MainLayout(context, adViewOnClickListener);

        setContentView(mMainLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading is started here rather than in the constructor, so it begins each time the
        // dialog is shown.
        loadBannerImage();
    }

    /**
     * Root view of the dialog: the whole area acts as a click target, with the web view centered
     * and the close button aligned right.
     */
    private class MainLayout extends RelativeLayout {

        public MainLayout(Context context, final OnClickListener listener) {
            super(context);

            setOnClickListener(listener);
            setLayoutParams(new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));

            //create wv
            mWebView = new RalteVioWebView(context, RalteVioSplashBanner.this.mParent, new ImageListener());
            // A touch on the web view becomes a click on the shared listener at ACTION_UP.
            // Returning false still lets the web view handle the touch itself.
            mWebView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        listener.onClick(mWebView);
                    }
                    return false;
                }
            });

            //setup wv
            RelativeLayout.LayoutParams wvLP =
                    new RelativeLayout.LayoutParams(mParams.width, mParams.height);
            // These params use the unscaled size; onMeasure replaces them with scaled ones.
            wvLP.addRule(CENTER_IN_PARENT);

            addView(mWebView, wvLP);

            //setup close btn
            Button btnClose = RalteVioUiBuilder.buildCloseBtn(context, mParams.closeBtnResource);
            btnClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss() leads to onDismiss, which notifies the parent.
                    dismiss();
                }
            });
            LayoutParams btnLP = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Only a right-alignment rule is set, so the button sits at the top right corner and
            // can overlap the web view.
            btnLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(btnClose, btnLP);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int defaultScale = 100;
            int wvWidth = mParams.width;
            int wvHeight = mParams.height;
            // resolveScale returns the smaller of the fit ratio and defaultScale/100, so the
            // banner shrinks to fit but never scales above 1.0.
            float scale =
                    RalteVioUiBuilder.resolveScale(widthMeasureSpec, heightMeasureSpec, wvWidth, wvHeight, defaultScale);
            // setInitialScale takes a whole percentage, so the scale is truncated to one. For
            // example, a fit of 0.857 gives wvScale 85 and scale 0.85, and a 480x800 banner is
            // laid out at 408x680.
            int wvScale = (int) (defaultScale * scale);
            scale = wvScale / (float) defaultScale;

            wvWidth = (int) (mParams.width * scale);
            wvHeight = (int) (mParams.height * scale);

            RelativeLayout.LayoutParams lp = new LayoutParams(wvWidth, wvHeight);
            lp.addRule(CENTER_IN_PARENT);
            // The params are replaced before super.onMeasure so the layout measures the web view
            // at its scaled size in this same pass.
            mWebView.setLayoutParams(lp);
            mWebView.setInitialScale(wvScale);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }

    }

    private void loadBannerImage() {
        // The spinner, when used, appears after the load is started; both ImageListener callbacks
        // hide it.
        mWebView.loadBanner(mParams.adUrl, mParams.useCache);
        showProgressBar();
    }

    private void showProgressBar() {
        if (mParams.showProgress) {
            // The spinner is created on first use and reused afterwards.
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
        if (mProgressBar != null) {
            return;
        }
        Context context = getContext();
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        // It is added after the web view and the button, so it is drawn above them in the center.
        mMainLayout.addView(mProgressBar, lp);

    }

    private class ImageListener implements RalteVioImageListener {

        @Override
        public void onImageLoaded() {
            hideProgressBar();
            // The web view starts out invisible, so it appears only once the image has loaded.
            mWebView.setVisibility(View.VISIBLE);
            mParent.onExpImageLoaded();
        }

        @Override
        public void onImageLoadingFailed() {
            hideProgressBar();
            mParent.onExpImageFailed();
            // On failure the parent first gets onExpImageFailed and then, through onDismiss,
            // onExpBannerClosed.
            dismiss();
        }

    }

    /**
     * Структура данных, содержащая все необходимые данные для
     * отображения большого баннера
     */
    static class ExpandedBannerParameters {
        /**
         * The caller fills these fields in. width and height are the unscaled banner size in
         * pixels, used for the initial layout and as the base for scaling.
         */
        String adUrl;
        int width;
        int height;
        /**
         * A value of 0 or less gives a text "x" close button on a pink background instead of a
         * drawable.
         */
        int closeBtnResource;
        boolean useCache;
        boolean showProgress;

        void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, whatever its cause.
        mParent.onExpBannerClosed();
    }
}
