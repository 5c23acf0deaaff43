/*
 * Shows one web page in the shared web-view screen. The URL comes either from the "url" query
 * parameter of a VIEW intent or from the extra that showActivity sets. The URL is worked out
 * before the base onCreate is called with this screen's layout. The comments and favourite buttons
 * are hidden, share sends the current URL, and other clicks go to the base class. loadContent
 * loads the URL with the headers from NetworkUtil. With no URL it shows an error dialog that
 * closes the screen instead.
 */
package ru.calririo.activity.article;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import ru.calririo.R;
import ru.calririo.activity.BaseWebViewActivity;
import ru.calririo.activity.ShareActivity;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.UI.DialogHelper;

public class CustomArticleActivity extends BaseWebViewActivity {
	
	private static final String KEY_URL = "KEY_URL";
	
	private String mUrl;
	
	public static void showActivity(Context ctx, String url){
		Intent articleView = new Intent(ctx, CustomArticleActivity.class);
		articleView.putExtra(KEY_URL, url);
		ctx.startActivity(articleView);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			// getQueryParameter gives null when the parameter is missing, and loadContent then
			// shows the error.
			mUrl = uri.getQueryParameter("url");
		} else if (intent.getExtras() != null
				&& intent.getExtras().containsKey(KEY_URL)) {
			mUrl = intent.getExtras().getString(KEY_URL);
		}
		
		Log.d("CustomArticleActivity", "url: " + mUrl);
		
		super.onCreate(savedInstanceState, R.layout.activity_article_custom);
		
		findViewById(R.id.btn_comments).setVisibility(View.GONE);
		findViewById(R.id.btn_addFavorite).setVisibility(View.GONE);
		findViewById(R.id.btn_share).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_share:
			ShareActivity.showActivity(this, mUrl);
			break;
		default:
			// All other buttons keep the base class behaviour.
			super.onClick(v);
			break;
		}
	}
	
	@Override
	protected void loadContent() {
		if (mUrl == null) {
			showError(getString(R.string.error_loading));
		} else {
			mWebView.loadUrl(mUrl, NetworkUtil.getWomanWebViewHeaders());
		}
	}
	
	private void showError(String error){
		// Both close and action finish the activity, so any way of dismissing the dialog leaves
		// the screen.
		DialogHelper.showErrorDialog(this, error, new DialogHelper.WomanDialogListener() {
			
			@Override
			public void onClose() {
				finish();
			}
			
			@Override
			public void onAction() {
				finish();
			}
		});
	}
}
