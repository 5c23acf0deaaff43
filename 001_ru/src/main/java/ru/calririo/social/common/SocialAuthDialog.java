/*
 * Shows a full-screen dialog whose WebView loads a provider's authorization page and checks every
 * navigation against the provider's callback URI. A redirect to the cancel URI becomes onCancel,
 * any other callback URL is parsed into a Bundle and sent to onComplete, and a load error becomes
 * onError. The back button and dialog cancellation also map to onCancel. A flag lets only the
 * first of these outcomes reach the listener, after which the dialog closes, and a spinner stands
 * in for the WebView while each page loads.
 */
package ru.calririo.social.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.calririo.R;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.views.CustomWebView;

/*
 * Окно для авторизации социальной аккаунта.
 * Задача класса - загрузить указанный URL (на основании полученного значения CallbackUri (см. mSocialProvider.getCallbackUri())
 * и успешно определить когда авторизация прошла успешно и нужно возвратить результат.
 */
public class SocialAuthDialog extends Dialog {

    /**
     * Тема по умолчанию
     */
    public static final int DEFAULT_THEME = R.style.AppTheme;

    private SocialNetworkConstants.SocialProvider mSocialProvider;
    private String mUrl;
    private SocialAuthDialogListener mListener;
    private CustomWebView mWebView;
    /**
     * Set by the first outcome sent, after which later page errors, redirects or cancels are
     * ignored, so the listener hears at most one result.
     */
    private boolean listenerCalled = false;
    private View mLoadingView;

    public SocialAuthDialog(Context context, String url, SocialNetworkConstants.SocialProvider provider, SocialAuthDialogListener listener) {
        super(context, SocialAuthDialog.DEFAULT_THEME);
        mSocialProvider = provider;
        mUrl = url;
        mListener = listener;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_social_auth);

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendCancelToListener();
            }
        });

        mWebView = (CustomWebView) findViewById(R.id.webview);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SocialAuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSavePassword(false);

        mLoadingView = findViewById(R.id.progress);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCancelToListener();
            }
        });

    }

    @Override
    public void show() {
        super.show();
        // super.show() runs onCreate on first display, so mWebView is already set up by the time
        // the URL is loaded.
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void dismiss() {
        // mWebView is only assigned in onCreate, so a dialog dismissed before it was ever shown
        // skips stopLoading.
        if (mWebView != null)
            mWebView.stopLoading();
        super.dismiss();
    }

    private void sendCancelToListener() {
        // Each sender marks the outcome as delivered before calling the listener and then
        // dismisses; with no listener the call does nothing.
        if (mListener != null && listenerCalled == false) {
            listenerCalled = true;
            mListener.onCancel();
            dismiss();
        }
    }

    private void sendErrorToListener(SocialAuthError error) {
        if (mListener != null && listenerCalled == false) {
            listenerCalled = true;
            mListener.onError(error);
            dismiss();
        }
    }

    private void sendSuccessToListener(Bundle values) {
        if (mListener != null && listenerCalled == false) {
            listenerCalled = true;
            mListener.onComplete(values);
            dismiss();
        }
    }

    /**
     * Класс, который мониторит текущую WebView.
     */
    private class SocialAuthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean res = false;
            if (url.startsWith(mSocialProvider.getCallbackUri())) {
                res = true;
                if (url.startsWith(mSocialProvider.getCancelUri())) {
                    sendCancelToListener();
                } else {
                    Bundle values = NetworkUtil.parseUrl(url);
                    sendSuccessToListener(values);
                }
            }
            return res;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The failing URL is wrapped as the inner exception so listeners can tell which page
            // failed.
            sendErrorToListener(new SocialAuthError(description, new Exception(failingUrl)));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The spinner is shown and the WebView hidden at every page start, then reversed at
            // page finish, so each redirect between pages brings the spinner back.
            mLoadingView.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mLoadingView.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }

    }

}
