/*
 * Shows the settings screen and switches its header between a signed-in and a signed-out look.
 * onCreate binds the views, and both onCreate and onResume call showUserData or hideUserData
 * depending on whether SettingsUtils reports stored auth credentials, so the screen catches up
 * when the user comes back from other screens. When nobody is signed in, the profile button starts
 * LoginActivity for a result under LOGIN, and onActivityResult shows the user data on RESULT_OK.
 * Logout calls the API helper and hides the user data at once.
 */
package ru.calririo.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.activity.UserProfileDetailsActivity;
import ru.calririo.activity.user.LoginActivity;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.utils.SettingsUtils;
import ru.calririo.utils.UI.FontUtil;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for LoginActivity, matched in onActivityResult.
	 */
	public final static int LOGIN = 1;

	/**
	 * These three views are kept as fields because showUserData and hideUserData change them after
	 * onCreate.
	 */
	private TextView mHelloUserTV;
	private Button mProfileBtn;
	private Button mLogoutBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		mHelloUserTV = (TextView) findViewById(R.id.hello_user);
		mHelloUserTV.setTypeface(FontUtil.getArialItalic());

		mProfileBtn = (Button) findViewById(R.id.btn_profile);
		mProfileBtn.setTypeface(FontUtil.getArialRegular());
		mProfileBtn.setOnClickListener(this);

		Button rubricatorBtn = (Button) findViewById(R.id.btn_rubricator);
		rubricatorBtn.setTypeface(FontUtil.getArialRegular());
		rubricatorBtn.setOnClickListener(this);

		Button socialBtn = (Button) findViewById(R.id.btn_social);
		socialBtn.setTypeface(FontUtil.getArialRegular());
		socialBtn.setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);

		mLogoutBtn = (Button) findViewById(R.id.btn_logout);
		mLogoutBtn.setOnClickListener(this);

		TextView titleTV = (TextView) findViewById(R.id.screen_title);
		titleTV.setTypeface(FontUtil.getGeorgiaRegular());

		if (SettingsUtils.hasAuthCredentials(this)) {
			showUserData();
		} else {
			hideUserData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked again on every resume, so a login or logout made on another screen shows up
		// here.
		if (SettingsUtils.hasAuthCredentials(this)) {
			showUserData();
		} else {
			hideUserData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_profile:
			// The same button opens the profile when signed in and acts as the login entry
			// otherwise; its label is set to match in showUserData and hideUserData.
			if (SettingsUtils.hasAuthCredentials(this)) {
				UserProfileDetailsActivity.showActivity(this,
						SettingsUtils.getUserProfileLink(this));
			} else {
				LoginActivity.showActivityForResult(this, LOGIN);
			}
			break;
		case R.id.btn_rubricator:
			SettingsRubricatorActivity.showActivity(this);
			break;
		case R.id.btn_social:
			SettingsSocialActivity.showActivity(this);
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_logout:
			// The header is hidden right after the logout call, without rechecking the stored
			// credentials.
			WomanApiUtil.logout();
			hideUserData();
			break;
		}
	}

	private void showUserData() {
		mHelloUserTV.setVisibility(View.VISIBLE);
		mHelloUserTV.setText(getString(R.string.settings_helloUser,
				SettingsUtils.getNickName(this)));
		mProfileBtn.setText(R.string.settings_profile);
		mLogoutBtn.setVisibility(View.VISIBLE);
	}

	private void hideUserData() {
		mHelloUserTV.setVisibility(View.GONE);
		mProfileBtn.setText(R.string.settings_auth);
		// INVISIBLE keeps the logout button's space in the layout, while GONE on the greeting
		// removes its space.
		mLogoutBtn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case LOGIN:
			// Only a successful login changes the header; a cancelled login leaves the signed-out
			// state as it is.
			if (resultCode == Activity.RESULT_OK) {
				showUserData();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Plain start without a result, usable from any Context.
	 */
	public static void showActivity(Context context) {
		Intent create = new Intent(context, SettingsActivity.class);
		context.startActivity(create);
	}
}
