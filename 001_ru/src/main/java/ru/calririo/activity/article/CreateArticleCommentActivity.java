/*
 * Builds and posts a comment on an entity named by an id and type, either as the logged-in account
 * or as an anonymous name and email. State is split between mNewComment, which holds the entity
 * and avatar, and the widgets. onCreate fills both from saved instance state or from Intent extras
 * plus stored settings, and onSaveInstanceState writes back the same keys. The radio group decides
 * which fields are shown and may start the login screen. Avatar pickers for gallery, camera or
 * default images report back through onActivityResult and end in setUserImage. sendComment copies
 * the widget values into mNewComment and runs SendComment. On success SendComment stores the name,
 * email, avatar and checkbox choices in settings and finishes with RESULT_OK.
 */
package ru.calririo.activity.article;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.io.File;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.activity.user.LoginActivity;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.ArticleComment;
import ru.calririo.entity.ArticleCommentCreate;
import ru.calririo.entity.UserPicType;
import ru.calririo.exceptions.ExternalMemoryUnAvailableException;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.FileUtils;
import ru.calririo.utils.SettingsUtils;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.ProgressImageLoadingListener;

public class CreateArticleCommentActivity extends BaseActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private static final String TAG = CreateArticleCommentActivity.class.getSimpleName();
	
	public static final String KEY_IMAGE_TYPE = "img_type";
	public static final String KEY_IMAGE_SRC = "img_src";

	public static final String KEY_AUTH_TYPE = "auth_type";

	public static final String KEY_ANONIM_NAME = "anonim_name";
	public static final String KEY_ANONIM_EMAIL = "anonim_email";

	public static final String KEY_COMMENT_TEXT = "text";

	public static final String KEY_SUBSCRIBE = "subscribe";
	public static final String KEY_TRANSLIT = "translit";

	public static final String KEY_ID = "id";
	public static final String KEY_TYPE = "type";

	public static final String KEY_QUOTE_TEXT = "quote_text";

	/**
	 * Request codes: LOGIN goes to LoginActivity and the other three go to the DialogHelper
	 * pickers. onActivityResult matches on each of them.
	 */
	public static final int LOGIN = 1;
	public static final int GET_IMAGE_FROM_GALLERY = 2;
	public static final int GET_IMAGE_FROM_CAMERA = 3;
	public static final int GET_IMAGE_FROM_DEFAULT = 4;

	private RadioGroup mUserRG;
	private RadioButton mUserRB, mUserAnonimRB;

	private ImageView mUserPicIV;
	private View mUserPicProgress;

	private EditText mAnonimName, mAnonimEmail, mCommentText;

	/**
	 * Created only in onCreate. It keeps the entity id and type and the current avatar source and
	 * type, which onSaveInstanceState reads back from it.
	 */
	private ArticleCommentCreate mNewComment;

	private Dialog mSpinner;

	private CheckBox mSubscribe, mTranslit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_comments_create);

		mUserRG = (RadioGroup) findViewById(R.id.auth);
		mUserRG.setOnCheckedChangeListener(this);
		mUserRB = (RadioButton) findViewById(R.id.authUser);
		mUserRB.setTypeface(FontUtil.getArialRegular());
		mUserAnonimRB = (RadioButton) findViewById(R.id.authAnonim);
		mUserAnonimRB.setTypeface(FontUtil.getArialRegular());

		mAnonimName = (EditText) findViewById(R.id.name);
		mAnonimName.setTypeface(FontUtil.getArialRegular());
		mUserPicIV = (ImageView) findViewById(R.id.avatar);
		mUserPicProgress = findViewById(R.id.avatarProgress);
		Button changeUserPic = (Button) findViewById(R.id.btn_changeAvatar);
		changeUserPic.setTypeface(FontUtil.getGeorgiaRegular());
		changeUserPic.setOnClickListener(this);

		mCommentText = (EditText) findViewById(R.id.text);
		mCommentText.setTypeface(FontUtil.getArialRegular());
		mAnonimEmail = (EditText) findViewById(R.id.email);
		mAnonimEmail.setTypeface(FontUtil.getArialRegular());

		mSubscribe = (CheckBox) findViewById(R.id.subscribe);
		mTranslit = (CheckBox) findViewById(R.id.translit);

		Button sendComment = (Button) findViewById(R.id.btn_send);
		sendComment.setTypeface(FontUtil.getGeorgiaRegular());
		sendComment.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		// On recreation the entity id and type come from the saved bundle, not the Intent, so they
		// survive even though the Intent is not checked on this path.
		if (savedInstanceState != null) {
			mNewComment = new ArticleCommentCreate();
			mNewComment.setEntityId(savedInstanceState.getInt(KEY_ID));
			mNewComment.setEntityType(savedInstanceState.getInt(KEY_TYPE));

			mAnonimName.setText(savedInstanceState.getString(KEY_ANONIM_NAME));
			mAnonimEmail
					.setText(savedInstanceState.getString(KEY_ANONIM_EMAIL));
			mCommentText
					.setText(savedInstanceState.getString(KEY_COMMENT_TEXT));

			mSubscribe.setChecked(savedInstanceState.getBoolean(KEY_SUBSCRIBE));
			mTranslit.setChecked(savedInstanceState.getBoolean(KEY_TRANSLIT));

			// The listener set above fires here. Restoring authUser can show user data or start
			// login, and restoring authAnonim resets the avatar to the default. setUserImage
			// therefore has to run after this line so the saved avatar wins.
			mUserRG.check(savedInstanceState.getInt(KEY_AUTH_TYPE));
			setUserImage(savedInstanceState.getString(KEY_IMAGE_SRC),
					(UserPicType) savedInstanceState
							.getSerializable(KEY_IMAGE_TYPE));
		} else {
			Bundle extras = getIntent().getExtras();
			// Both id and type are required; a launch missing either one throws.
			if (extras == null || !extras.containsKey(KEY_ID)
					|| !extras.containsKey(KEY_TYPE)) {
				throw new IllegalArgumentException("data not passed");
			}

			mNewComment = new ArticleCommentCreate();
			mNewComment.setEntityId(extras.getInt(KEY_ID));
			mNewComment.setEntityType(extras.getInt(KEY_TYPE));

			// Fills in the quote given to showActivityForResult. The field is left empty when the
			// quote extra is absent.
			mCommentText.setText(extras.getString(KEY_QUOTE_TEXT));

			mAnonimName.setText(SettingsUtils.getAnonimNickName(this));
			mAnonimEmail.setText(SettingsUtils.getAnonimEmail(this));

			mSubscribe.setChecked(SettingsUtils.getIsSubscribeUpdates(this));
			mTranslit.setChecked(SettingsUtils.getTranslit(this));

			if (SettingsUtils.hasAuthCredentials(this)) {
				// Checking this fires onCheckedChanged, which hides the anonymous fields and loads
				// the stored avatar.
				mUserRG.check(R.id.authUser);
			}
		}

		// Runs after restoring, so a saved authUser choice is switched to anonymous if the
		// credentials are gone.
		setRBAuth();

		// Any state other than authAnonim hides the anonymous fields, including no button checked
		// (-1).
		if (mUserRG.getCheckedRadioButtonId() == R.id.authAnonim) {
			showAnonimViews();
		} else {
			hideAnonimViews();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on every resume, so credential changes made while this screen was in the
		// background update the label and, if needed, the selection.
		setRBAuth();
	}

	private void setRBAuth() {
		if (SettingsUtils.hasAuthCredentials(this)) {
			mUserRB.setText(SettingsUtils.getNickName(this));
		} else {
			mUserRB.setText(R.string.auth_registrated);
			// This check fires onCheckedChanged, which shows the anonymous fields and resets the
			// avatar.
			if (mUserRG.getCheckedRadioButtonId() == R.id.authUser) {
				mUserRG.check(R.id.authAnonim);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_changeAvatar:
			DialogHelper
					.showChangeUserPicDialog(
							this,
							mUserRG.getCheckedRadioButtonId() == R.id.authUser,
							new DialogHelper.ChangeUserPicDialogListener() {

								@Override
								public void chooseImageFromGallery() {
									DialogHelper.chooseImageFromGallery(
											CreateArticleCommentActivity.this,
											GET_IMAGE_FROM_GALLERY);
								}

								@Override
								public void chooseImageFromDefault() {
									DialogHelper.chooseImageFromDefault(
											CreateArticleCommentActivity.this,
											GET_IMAGE_FROM_DEFAULT);
								}

								@Override
								public void chooseImageFromCamera() {
									// The camera writes into the avatar file. The
									// GET_IMAGE_FROM_CAMERA branch later reads that same path
									// instead of the result Intent.
									try {
										DialogHelper
												.chooseImageFromCamera(
														CreateArticleCommentActivity.this,
														GET_IMAGE_FROM_CAMERA,
														FileUtils
																.getAvatarFile());
									} catch (ExternalMemoryUnAvailableException e) {
										DialogHelper
												.showSdCardUnAvailable(CreateArticleCommentActivity.this);
									}
								}
							});
			break;
		case R.id.btn_send:
			sendComment();
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case LOGIN:
			// A cancelled or failed login reverts to anonymous, which fires the anonymous branch
			// of onCheckedChanged.
			if (resultCode == Activity.RESULT_OK) {
				showUserData();
			} else {
				mUserRG.check(R.id.authAnonim);
			}
			break;
		case GET_IMAGE_FROM_GALLERY:
			if (resultCode == Activity.RESULT_OK) {
				try {
					// The picked gallery image is copied into the avatar file, then shown and
					// recorded as a FILE source.
					File userPic = FileUtils.saveIntentDataToImageFile(this,
							data, FileUtils.getAvatarFile());
					setUserImage(userPic.getAbsolutePath(), UserPicType.FILE);
				} catch (ExternalMemoryUnAvailableException e) {
					DialogHelper.showSdCardUnAvailable(this);
				}
			}
			break;
		case GET_IMAGE_FROM_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				try {
					setUserImage(FileUtils.getAvatarFile().getAbsolutePath(),
							UserPicType.FILE);
				} catch (ExternalMemoryUnAvailableException e) {
					DialogHelper.showSdCardUnAvailable(this);
				}
			}
			break;
		case GET_IMAGE_FROM_DEFAULT:
			if (resultCode == Activity.RESULT_OK) {
				Uri chosenImageUri = data.getData();
				// The default picker returns a URI, which is kept as a LINK source.
				setUserImage(chosenImageUri.toString(), UserPicType.LINK);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.authUser:
			// Acts only if the button really is checked when the callback runs.
			if (mUserRB.isChecked()) {
				hideAnonimViews();
				if (SettingsUtils.hasAuthCredentials(this)) {
					showUserData();
				} else {
					// The login outcome comes back to onActivityResult with request code LOGIN.
					LoginActivity.showActivityForResult(this, LOGIN);
				}
			}
			break;
		case R.id.authAnonim:
			if (mUserAnonimRB.isChecked()) {
				showAnonimViews();
				// Anonymous comments start from the default avatar, and the stored avatar on
				// mNewComment is cleared.
				setUserImage(null, UserPicType.LINK);
			}
			break;
		}
	}

	private void showUserData() {
		setRBAuth();
		setUserImage(SettingsUtils.getUserPic(this), UserPicType.LINK);
	}

	private void showAnonimViews() {
		mAnonimName.setVisibility(View.VISIBLE);
		mAnonimEmail.setVisibility(View.VISIBLE);
	}

	private void hideAnonimViews() {
		mAnonimName.setVisibility(View.GONE);
		mAnonimEmail.setVisibility(View.GONE);
	}

	private void setUserImage(String src, UserPicType type) {
		if (src != null) {
			switch (type) {
			case FILE:
				ImageLoader
						.getInstance()
						.displayImage(
								"file://" + src,
								mUserPicIV,
								new DisplayImageOptions.Builder()
										.resetViewBeforeLoading(true)
										.imageScaleType(
												ImageScaleType.IN_SAMPLE_POWER_OF_2)
										.build(),
								new ProgressImageLoadingListener(
										mUserPicProgress,
										R.drawable.avatar_default,
										ImageView.ScaleType.CENTER_CROP));
				break;
			case LINK:
				ImageLoader
						.getInstance()
						.displayImage(
								src,
								mUserPicIV,
								new ProgressImageLoadingListener(
										mUserPicProgress,
										R.drawable.avatar_default,
										ImageView.ScaleType.CENTER_CROP));
				break;
			}
			// The source is recorded on mNewComment right away, not when loading finishes, so
			// saving state or sending works even while the image is still loading.
			mNewComment.setUserpic(src, type);
		} else {
			mUserPicIV.setImageResource(R.drawable.avatar_default);
			mNewComment.setUserpic(null, UserPicType.LINK);
		}
	}

	private void sendComment() {
		// Account mode ignores the name and email fields and uses the stored nickname and email.
		// Anonymous mode sends the fields exactly as typed, even when empty.
		if (mUserRG.getCheckedRadioButtonId() == R.id.authUser) {
			mNewComment.setUsername(SettingsUtils.getNickName(this));
			mNewComment.setEmail(SettingsUtils.getUserEmail(this));
		} else {
			mNewComment.setUsername(mAnonimName.getText().toString());
			mNewComment.setEmail(mAnonimEmail.getText().toString());
		}
		mNewComment.setText(mCommentText.getText().toString());
		mNewComment.setSignUpForUpdates(mSubscribe.isChecked());
		mNewComment.setTranslitFlag(mTranslit.isChecked());

		// The same mNewComment instance is sent each time. A retry goes back through sendComment,
		// so the widget values are read again.
		new SendComment().execute(mNewComment);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys match the ones read in the savedInstanceState branch of onCreate.
		outState.putInt(KEY_ID, mNewComment.getEntityId());
		outState.putInt(KEY_TYPE, mNewComment.getEntityType());

		outState.putInt(KEY_AUTH_TYPE, mUserRG.getCheckedRadioButtonId());

		outState.putString(KEY_ANONIM_NAME, mAnonimName.getText().toString());
		outState.putString(KEY_ANONIM_EMAIL, mAnonimEmail.getText().toString());

		outState.putSerializable(KEY_IMAGE_TYPE, mNewComment.getUserpicType());
		outState.putString(KEY_IMAGE_SRC, mNewComment.getUserpicSrc());

		outState.putString(KEY_COMMENT_TEXT, mCommentText.getText().toString());

		outState.putBoolean(KEY_SUBSCRIBE, mSubscribe.isChecked());
		outState.putBoolean(KEY_TRANSLIT, mTranslit.isChecked());
	}

	/**
	 * Same as the overload below, with no quote text.
	 */
	public static void showActivityForResult(Activity act, int requestCode,
			int id, int type) {
		showActivityForResult(act, requestCode, id, type, null);
	}

	public static void showActivityForResult(Activity act, int requestCode,
			int id, int type, String comment) {
		Intent create = new Intent(act, CreateArticleCommentActivity.class);
		create.putExtra(KEY_ID, id);
		create.putExtra(KEY_TYPE, type);
		if (comment != null) {
			create.putExtra(KEY_QUOTE_TEXT, comment);
		}
		act.startActivityForResult(create, requestCode);
	}

	protected void hideLoading() {
		if (mSpinner != null && mSpinner.isShowing()) {
			mSpinner.dismiss();
		}
	}

	protected void showLoading() {
		if (mSpinner == null) {
			mSpinner = DialogHelper.createProgressDialog(this);
		}
		mSpinner.show();
	}

	protected void showError(String error) {
		if (error != null) {
			DialogHelper.showErrorDialog(this, error);
		} else {
			DialogHelper.showRetryDialog(this, R.string.error_send,
					new DialogHelper.WomanDialogListener() {

						@Override
						public void onClose() {
						}

						@Override
						public void onAction() {
							sendComment();
						}
					});
		}
	}

	private class SendComment extends
			AsyncTask<ArticleCommentCreate, Void, Boolean> {

		/**
		 * Non-null only when the post succeeded. onPostExecute tests this instead of the Boolean
		 * result.
		 */
		ArticleComment content;
		String mError;

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected Boolean doInBackground(ArticleCommentCreate... params) {
			try {
				content = WomanApiUtil.postArticleComment(params[0]);
				return true;
			} catch (WomanNetworkException e) {
				Log.e(TAG, "WomanNetworkException", e);
			} catch (WomanApiException e) {
				Log.e(TAG, "WomanApiException", e);
				mError = e.getMessage();
			} catch (PVHttpClientException e) {
				Log.e(TAG, "PVHttpClientException", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			hideLoading();

			if (content != null) {
				// After success, account mode saves the avatar returned by the server. Anonymous
				// mode saves the name and email, which onCreate uses as defaults next time.
				if (mUserRG.getCheckedRadioButtonId() == R.id.authUser) {
					SettingsUtils.setUserPic(getApplicationContext(),
							content.getUserpic());
				} else {
					SettingsUtils
							.setAnonimNickName(getApplicationContext(),
									mAnonimName.getText().toString());
					SettingsUtils.setAnonimEmail(getApplicationContext(),
							mAnonimEmail.getText().toString());
				}

				SettingsUtils.setSubscribeUpdates(getApplicationContext(),
						mSubscribe.isChecked());
				SettingsUtils.setTranslit(getApplicationContext(),
						mTranslit.isChecked());
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				// The label and selection are refreshed before the error, since the credentials
				// may have changed while the request ran.
				setRBAuth();
				showError(mError);
			}
		}
	}
}
