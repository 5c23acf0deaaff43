/*
 * Signs the user in with a login and password and reports success to the caller through the
 * activity result. The form, progress and error panels are shown one at a time by showMain,
 * showLoading and showError. The login button starts AuthorizeTask, which calls the API off the
 * main thread. On success it saves the profile through SettingsUtils, sets RESULT_OK and finishes.
 * On failure it shows the error panel, and its retry button returns to the form. Registration runs
 * as a sub-activity under REQUEST_REGISTER, and a RESULT_OK from it is passed on in the same way.
 */
package ru.calririo.activity.user;

import android.app.Activity;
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
import ru.calririo.entity.UserProfile;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.SettingsUtils;
import ru.calririo.utils.UI.FontUtil;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = LoginActivity.class.getSimpleName();

	/**
	 * Request code for RegisterActivity, checked in onActivityResult.
	 */
	public static final int REQUEST_REGISTER = 1;

	private View mMainView;
	private EditText mLoginET;
	private EditText mPasswordET;

	private View mProgressView;

	private View mErrorView;
	private TextView mErrorText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mProgressView = findViewById(R.id.progress);

		mErrorView = findViewById(R.id.error);
		mErrorText = (TextView) mErrorView.findViewById(R.id.errorText);
		mErrorText.setTypeface(FontUtil.getArialRegular());
		Button btnRetry = (Button) mErrorView.findViewById(R.id.btn_retry);
		btnRetry.setTypeface(FontUtil.getGeorgiaRegular());
		btnRetry.setOnClickListener(this);

		mMainView = findViewById(R.id.main);
		mLoginET = (EditText) mMainView.findViewById(R.id.login);
		mLoginET.setTypeface(FontUtil.getArialRegular());
		mPasswordET = (EditText) mMainView.findViewById(R.id.password);
		mPasswordET.setTypeface(FontUtil.getArialRegular());

		Button btnLogin = (Button) mMainView.findViewById(R.id.btn_login);
		btnLogin.setTypeface(FontUtil.getGeorgiaRegular());
		btnLogin.setOnClickListener(this);

		TextView btnRegister = (TextView) mMainView
				.findViewById(R.id.btn_register);
		btnRegister.setTypeface(FontUtil.getArialRegular());
		btnRegister.setOnClickListener(this);

		TextView btnLostPassword = (TextView) mMainView
				.findViewById(R.id.btn_lostpassword);
		btnLostPassword.setTypeface(FontUtil.getArialRegular());
		btnLostPassword.setOnClickListener(this);

		findViewById(R.id.btn_close).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case LoginActivity.REQUEST_REGISTER:
			// A successful registration has already saved the credentials, so it closes this
			// screen with RESULT_OK too. A cancelled registration leaves the login form open.
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		default:
			// Other request codes go to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void showActivityForResult(Activity act, int requestCode) {
		Intent login = new Intent(act, LoginActivity.class);
		act.startActivityForResult(login, requestCode);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_retry:
			showMain();
			break;
		case R.id.btn_login:
			doLogin();
			break;
		case R.id.btn_register:
			RegisterActivity.showActivityForResult(this,
					LoginActivity.REQUEST_REGISTER);
			break;
		case R.id.btn_lostpassword:
			RecoverActivity.showActivity(this);
			break;
		case R.id.btn_close:
			finish();
			break;
		}
	}

	private void doLogin() {
		// The fields are sent as typed, with no trimming or empty check.
		String login = mLoginET.getText().toString();
		String password = mPasswordET.getText().toString();

		// A new task is created on every press because an AsyncTask instance can be executed only
		// once.
		new AuthorizeTask().execute(login, password);
	}

	/**
	 * Each show method hides the other two panels, so exactly one is visible at a time.
	 */
	protected void showError(String error) {
		mMainView.setVisibility(View.GONE);
		mProgressView.setVisibility(View.GONE);
		mErrorView.setVisibility(View.VISIBLE);
		mErrorText.setText(error);
	}

	protected void showMain() {
		mProgressView.setVisibility(View.GONE);
		mErrorView.setVisibility(View.GONE);
		mMainView.setVisibility(View.VISIBLE);
	}

	protected void showLoading() {
		mMainView.setVisibility(View.GONE);
		mErrorView.setVisibility(View.GONE);
		mProgressView.setVisibility(View.VISIBLE);
	}

	private class AuthorizeTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set only when authorizeUser returns; onPostExecute uses it, not the Boolean, to decide
		 * on success.
		 */
		private UserProfile userProfile;
		private String mError;

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The order of params[0] as the login and params[1] as the password is fixed by
				// doLogin.
				this.userProfile = WomanApiUtil.authorizeUser(params[0],
						params[1]);
				return true;
			} catch (WomanNetworkException e) {
				Log.e(TAG, "WomanNetworkException", e);
				// Network and HTTP client failures show a generic message, while an API error
				// shows the server's own message.
				mError = getString(R.string.error_cantLogin);
			} catch (WomanApiException e) {
				Log.e(TAG, "WomanApiException", e);
				mError = e.getMessage();
			} catch (PVHttpClientException e) {
				Log.e(TAG, "PVHttpClientException", e);
				mError = getString(R.string.error_cantLogin);
			}

			// Reached only after one of the three caught exceptions; any other exception is not
			// caught here.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			// If authorizeUser returned null, res is true but userProfile is null, so the else
			// branch calls showMain and the form comes back with no message.
			if (this.userProfile != null) {
				// The application context is used for saving the credentials.
				SettingsUtils.saveAuthCredentials(getApplicationContext(),
						this.userProfile);
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				if (res == false) {
					showError(mError);
				} else {
					showMain();
				}
			}
		}
	}
}
