/*
 * Opens the password recovery page in the base web view screen, with loadContent supplying the
 * recovery URL. onCreate clears the cookies stored for the API servers after the base setup, so
 * the page does not get cookies left from earlier sign-ins.
 */
package ru.calririo.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.calririo.activity.BaseWebViewActivity;
import ru.calririo.api.ServerApiUrls;
import ru.calririo.utils.NetworkUtil;

public class RecoverActivity extends BaseWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NetworkUtil.clearWomanCookies();
	}

	@Override
	protected void loadContent() {
		mWebView.loadUrl(ServerApiUrls.URL_WOMAN_API_RECOVER);
	}

	public static void showActivity(Context ctx) {
		Intent recover = new Intent(ctx, RecoverActivity.class);
		ctx.startActivity(recover);
	}

}
