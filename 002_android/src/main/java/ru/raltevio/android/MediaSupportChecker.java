/*
 * Finds out whether the device's WebView has a Flash plugin and whether GIF animation counts as
 * supported, keeping the result in static fields. Below API level 8 both are set absent at once,
 * and on an emulator GIF is present and Flash absent. Otherwise a hidden WebView runs a script
 * that calls back into a JavaScript bridge. The bridge posts the result to a Handler, which
 * records it, destroys the WebView and tells AdManager the check is done.
 */
package ru.raltevio.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

//класс для проверки наличия флеш-плагина в webview
class MediaSupportChecker {

    /**
     * Only the ordinal travels in the handler message and is turned back into a value with
     * values()[ordinal].
     */
    public enum SupportState {
        UNCHECKED,
        CHECKING,
        ABSENT,
        PRESENT
    }

    private final static String TAG = "FlashSupportChecker";
    private final static String SUPPORT_STATE_TAG = "MediaSupportChecker.SUPPORT_STATE_TAG";
    private final static boolean LOCAL_LOGV = false;

    private static boolean isChecked = false;

    private static SupportState flashPluginState = SupportState.UNCHECKED;
    private static SupportState gifAnimationSupport = SupportState.UNCHECKED;

    private static WebView flashCheckWebView;
    private static Handler handler;

    private static class JScriptInterface {
        /**
         * WebView calls bridge methods on its own background thread, so the result goes through
         * the handler rather than touching state here.
         */
        @JavascriptInterface
        public void flashPresent() {
            sendMessage(SupportState.PRESENT);
        }

        @JavascriptInterface
        public void flashAbsent() {
            sendMessage(SupportState.ABSENT);
        }

        private void sendMessage(SupportState support) {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putInt(SUPPORT_STATE_TAG, support.ordinal());
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * The script tests navigator.mimeTypes for the Flash MIME type and calls the bridge object
     * registered as "flash_check".
     */
    private final static String checkFlashJavascript = "<script language='javascript'>" +
            "if(navigator.mimeTypes[\"application/x-shockwave-flash\"])" +
            "{window.flash_check.flashPresent();} else " +
            "{window.flash_check.flashAbsent();}</script>";

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    // вернет true, если результат известен сразу, и false, если проверка уже идет или запущена асинхронно
    public static boolean beginChecking(Context context) {
        // Only a check in progress is refused; a call after a finished check starts it again.
        if (flashPluginState == SupportState.CHECKING) {
            return false;
        }

        flashPluginState = SupportState.CHECKING;
        final int FLASH_SUPPORTED_SINCE = 8; //api level
        // Results known right away never reach AdManager.onMediaCheckFinished, so views registered
        // for the callback are not notified on this path.
        if (getSDKInt() < FLASH_SUPPORTED_SINCE) {
            flashPluginState = SupportState.ABSENT;
            gifAnimationSupport = SupportState.ABSENT;
            isChecked = true;
            return true;
        }
        gifAnimationSupport = SupportState.PRESENT;
        if (AdManager.isEmulator()) {
            flashPluginState = SupportState.ABSENT;
            isChecked = true;
            return true;
        }

        // The no-argument Handler binds to the calling thread's Looper, so beginChecking must run
        // on a thread that has one; the result is handled on that thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                // A message without the key decodes to UNCHECKED, ordinal 0.
                int support = data.getInt(SUPPORT_STATE_TAG, SupportState.UNCHECKED.ordinal());
                onSupportChecked(SupportState.values()[support]);
            }

        };
        flashCheckWebView = new WebView(context);
        flashCheckWebView.getSettings().setJavaScriptEnabled(true);
        flashCheckWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        flashCheckWebView.addJavascriptInterface(new JScriptInterface(), "flash_check");
        // Loading runs the script; the answer arrives later through the bridge, hence the false
        // return.
        flashCheckWebView.loadData(checkFlashJavascript, "text/html", "UTF-8");

        return false;
    }

    @SuppressWarnings("deprecation")
    private static int getSDKInt() {
        // The SDK level arrives as a string and is parsed, for example "8" becomes 8.
        return Integer.valueOf(Build.VERSION.SDK);
    }

    private static void onSupportChecked(SupportState support) {
        flashPluginState = support;
        isChecked = true;
        // The WebView is needed only for this one check, so it is destroyed once a result arrives.
        if (flashCheckWebView != null) {
            flashCheckWebView.destroy();
            flashCheckWebView = null;
        }
        AdManager.onMediaCheckFinished();
    }

    public static boolean isCheckFinished() {
        return isChecked;
    }

    public static boolean isFlashSupported() {
        return SupportState.PRESENT.equals(flashPluginState);
    }

    public static boolean isGifAnimationSupported() {
        return SupportState.PRESENT.equals(gifAnimationSupport);
    }

}
