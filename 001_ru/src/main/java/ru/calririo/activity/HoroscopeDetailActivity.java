/*
 * Shows a horoscope page in the shared WebView screen by loading the link of the Horoscope passed
 * under KEY_HOROSCOPE, with the app's headers.
 */
package ru.calririo.activity;

import android.os.Bundle;

import ru.calririo.entity.Horoscope;
import ru.calririo.utils.NetworkUtil;

public class HoroscopeDetailActivity extends BaseWebViewActivity {

    public static final String KEY_HOROSCOPE = "horoscope";

    private Horoscope mHoroscope;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, because the base onCreate ends by calling loadContent, which
        // uses mHoroscope.
        if (getIntent().getExtras() != null) {
            mHoroscope = (Horoscope) getIntent().getSerializableExtra(KEY_HOROSCOPE);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadContent() {
        mWebView.loadUrl(mHoroscope.getLink(), NetworkUtil.getWomanWebViewHeaders());
    }
}
