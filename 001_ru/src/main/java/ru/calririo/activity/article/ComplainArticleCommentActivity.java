/*
 * Lets the user send a complaint about one article comment. showActivity puts the comment id into
 * the launch Intent, onCreate reads it back, and the complain button starts a ComplainTask with
 * the typed text. The task shows a progress dialog, calls the API off the main thread, and then
 * shows either a confirmation that closes the screen or an error. A message reported by the API is
 * shown as a plain error dialog; other failures carry no message and get a retry dialog that
 * starts a fresh task.
 */
package ru.calririo.activity.article;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welviria.httpclient.exception.PVHttpClientException;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;

public class ComplainArticleCommentActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = ComplainArticleCommentActivity.class.getSimpleName();
	
	public static final String KEY_COMMENT_ID = "id";
	
	private EditText mComplainTextET;
	private Dialog mSpinner;
	
	private int mCommentId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complain);
		
		Bundle extras = getIntent().getExtras();
		// When the Intent has no extras at all, no exception is thrown and mCommentId keeps its
		// default of 0.
		if(extras != null){
			if (extras.containsKey(KEY_COMMENT_ID)) {
				mCommentId = extras.getInt(KEY_COMMENT_ID);
			} else {
				throw new IllegalArgumentException("comment id not passed");
			}
		}
		
		((TextView)findViewById(R.id.desc)).setTypeface(FontUtil.getArialItalic());
		
		mComplainTextET = (EditText) findViewById(R.id.comnplainText);
		mComplainTextET.setTypeface(FontUtil.getArialRegular());
		
		Button btnComplain = (Button) findViewById(R.id.btn_complain);
		btnComplain.setTypeface(FontUtil.getGeorgiaRegular());
		btnComplain.setOnClickListener(this);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	public static void showActivity(Context context, int id){
		Intent complain = new Intent(context, ComplainArticleCommentActivity.class);
		complain.putExtra(KEY_COMMENT_ID, id);
		context.startActivity(complain);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_complain:
			sendComplain();
			break;
		}
	}

	private void sendComplain(){
		new ComplainTask().execute(mComplainTextET.getText().toString());
	}
	
	private class ComplainTask extends AsyncTask<String, Void, Boolean>{
		
		/**
		 * Set only for WomanApiException; it stays null after network or HTTP client failures, and
		 * onPostExecute uses that null to pick the retry dialog over the plain error.
		 */
		String mError;
		
		@Override
		protected void onPreExecute() {
			showLoading();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// params[0] is the single string that sendComplain passes to execute; the API's
				// boolean is returned as is, so a false reply also counts as failure.
				return WomanApiUtil.complainArticleComment(mCommentId, params[0]);
			} catch (WomanNetworkException e) {
				Log.e(TAG, "WomanNetworkException", e);
			} catch (WomanApiException e) {
				Log.e(TAG, "WomanApiException", e);
				mError = e.getMessage();
			} catch (PVHttpClientException e) {
				Log.e(TAG, "PVHttpClientException", e);
			}
			// Reached only after one of the caught exceptions.
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			hideLoading();
			if(res){
				showOkMessage();
			} else {
				showError(mError);
			}
		}
	}
	
	protected void hideLoading() {
		if (mSpinner != null && mSpinner.isShowing()) {
			mSpinner.dismiss();
		}
	}

	protected void showLoading() {
		// The dialog is built once and reused, so repeated sends or retries do not stack new
		// dialogs.
		if (mSpinner == null) {
			mSpinner = DialogHelper.createProgressDialog(this);
		}
		mSpinner.show();
	}
	
	protected void showOkMessage(){
		DialogHelper.showMessageDialog(this, R.string.message_complain_send, new DialogHelper.WomanDialogListener() {
			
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
	
	protected void showError(String error) {
		if (error != null) {
			DialogHelper.showErrorDialog(this, error);
		} else {
			DialogHelper.showRetryDialog(this, R.string.error_send, new DialogHelper.WomanDialogListener() {

				@Override
				public void onClose() {
				}

				@Override
				public void onAction() {
					// Retry reads the EditText again, so any edits made since the failed attempt
					// are what gets sent.
					sendComplain();
				}
			});
		}
	}
}
