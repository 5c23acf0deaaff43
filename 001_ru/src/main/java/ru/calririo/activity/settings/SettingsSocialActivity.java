/*
 * Lists the social networks and toggles sign-in for the one the user taps. The list is backed by
 * SocialAuthAdapter, and onItemClick signs the network out if the adapter reports it as authorized
 * at that position, otherwise it starts authorization. The back button only finishes the screen.
 */
package ru.calririo.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.adapters.SocialAuthAdapter;
import ru.calririo.utils.UI.FontUtil;

public class SettingsSocialActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private SocialAuthAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_social);

		TextView titleTV = (TextView) findViewById(R.id.screen_title);
		titleTV.setTypeface(FontUtil.getGeorgiaRegular());

		ListView socialNetworksLV = (ListView) findViewById(R.id.socialNetworks);
		mAdapter = new SocialAuthAdapter(this);
		socialNetworksLV.setAdapter(mAdapter);
		socialNetworksLV.setOnItemClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list position is the only key the adapter gets, so the same index selects the
		// network for the check and for the action.
		if (mAdapter.isAuthorized(position)) {
			mAdapter.signOut(position);
		} else {
			mAdapter.authorize(position);
		}
	}

	public static void showActivity(Context context) {
		Intent create = new Intent(context, SettingsSocialActivity.class);
		context.startActivity(create);
	}
}
