/*
 * Shows the messages of one forum topic for a given message id. The screen also has a retry button
 * in the empty view, a button that opens the whole topic and a small ad banner. onCreate takes the
 * topic from saved state or the intent and the message id from the intent, builds the views and
 * calls loadContent. loadContent starts a new GetMessages task and cancels the one before it. The
 * task clears the list, fetches the messages in the background and then either shows an error
 * dialog or fills the list.
 */
package ru.calririo.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.List;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.adapters.TopicMessagesAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.ForumTopicMessage;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.UI.AdWiredSmallBannerHelper;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.UIHelper;

public class ForumMessageActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = ForumMessageActivity.class.getSimpleName();
	public static final String KEY_TOPIC      = "topic";
	public static final String KEY_MESSAGE_ID = "message_id";


	private TopicMessagesAdapter    mAdapter;
	private ForumTopic              mTopic;
	private int                     mMessageId;
	private View                    mProgress;
	private ListView                mMessagesLV;
	private AdWiredSmallBannerHelper mAdView;
	private GetMessages             mGetMessages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_message);

		// Saved state wins over the intent; only the topic is saved, because the message id is
		// read again from the intent, which is kept when the activity is recreated.
		if (savedInstanceState != null) {
			mTopic = (ForumTopic) savedInstanceState.getSerializable(KEY_TOPIC);
		}

		if (mTopic == null && getIntent().getExtras() != null) {
			mTopic = (ForumTopic) getIntent().getExtras().getSerializable(KEY_TOPIC);
		}

		if (mTopic == null) {
			throw new IllegalArgumentException("forum topic not passed");
		}

		// Both values are required, and the activity fails with IllegalArgumentException before
		// the list is set up; containsKey guards against getInt quietly returning 0 for a missing
		// id.
		if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey(KEY_MESSAGE_ID)) {
			throw new IllegalArgumentException("messageId not passed");
		}
		mMessageId = getIntent().getExtras().getInt(KEY_MESSAGE_ID);

		mProgress = findViewById(R.id.progress);
		mMessagesLV = (ListView) findViewById(R.id.content);
		mAdapter = new TopicMessagesAdapter(this);
		mMessagesLV.setAdapter(mAdapter);

		View emptyView = findViewById(R.id.emptyView);
		TextView emptyTV = (TextView) emptyView.findViewById(R.id.empty);
		emptyTV.setTypeface(FontUtil.getArialRegular());
		Button retryBtn = (Button) emptyView.findViewById(R.id.btn_retry);
		retryBtn.setTypeface(FontUtil.getGeorgiaRegular());
		retryBtn.setOnClickListener(this);

		// The list shows this view, with its retry button, whenever the adapter is empty: while
		// loading, after an error or after an empty result.
		mMessagesLV.setEmptyView(emptyView);

		Button btnViewTopic = (Button) findViewById(R.id.btn_viewTopic);
		btnViewTopic.setTypeface(FontUtil.getGeorgiaRegular());
		btnViewTopic.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		Point screenSize = UIHelper.getScreenSize(this);
		// The banner is sized to the screen width, and onResume passes the resume on to it.
		mAdView = new AdWiredSmallBannerHelper(findViewById(R.id.adLayout), screenSize.x);

		loadContent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdView.onResume();
	}

	private void loadContent() {
		// A fetch still running is cancelled, so only the last one fills the list.
		if (mGetMessages != null) {
			// cancel(false) lets the running request finish, but AsyncTask then skips its
			// onPostExecute.
			mGetMessages.cancel(false);
		}
		mGetMessages = new GetMessages();
		mGetMessages.execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_TOPIC, mTopic);
	}

	/**
	 * Puts the topic and message id into the extras that onCreate requires; leaving either out
	 * makes the started activity throw.
	 */
	public static void showActivity(Context ctx, ForumTopic forumTopic, int messageId) {
		Intent i = new Intent(ctx, ForumMessageActivity.class);
		i.putExtra(KEY_TOPIC, forumTopic);
		i.putExtra(KEY_MESSAGE_ID, messageId);
		ctx.startActivity(i);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_retry:
				loadContent();
				break;
			case R.id.btn_viewTopic:
				ForumTopicActivity.showActivity(this, mTopic);
		}
	}


	protected void showLoading() {
		mProgress.setVisibility(View.VISIBLE);
	}

	protected void hideLoading() {
		mProgress.setVisibility(View.GONE);
	}

	private void showError(String error) {
		DialogHelper.showErrorDialog(this, error);
	}

	private class GetMessages extends AsyncTask<Void, Void, Boolean> {
		private List<ForumTopicMessage> content;
		private String                  mError;

		/**
		 * The list is cleared before every fetch, so a retry or reload never shows old messages
		 * next to new ones.
		 */
		protected void onPreExecute() {
			mAdapter.clear();
			showLoading();
		}

		protected Boolean doInBackground(Void... objects) {
			boolean result = true;
			try {
				content = WomanApiUtil.getForumTopicMessages(mTopic, mMessageId);
			}
			catch (WomanNetworkException e) {
				Log.e(TAG, "WomanNetworkException", e);
				result = false;
				mError = getString(R.string.error_loading);
			}
			catch (WomanApiException e) {
				Log.e(TAG, "WomanApiException", e);
				result = false;
				mError = e.getMessage();
			}
			catch (PVHttpClientException e) {
				Log.e(TAG, "PVHttpClientException", e);
				result = false;
				mError = getString(R.string.error_loading);
			}

			return result;
		}

		protected void onPostExecute(Boolean res) {
			if (!res) {
				showError(mError);
			}
			else if (content != null && !content.isEmpty()) {
				mAdapter.addMessages(content);
				mAdapter.setAdsOffset(mMessagesLV);
			}

			hideLoading();
		}
	}
}
