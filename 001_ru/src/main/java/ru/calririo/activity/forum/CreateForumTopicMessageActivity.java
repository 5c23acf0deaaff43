/*
 * Lets a user write a reply to a forum topic and post it in the background, either as the
 * logged-in user or anonymously with a name and email, with a chosen avatar and attached images.
 * Form state lives in the views and in a ForumTopicMessageCreate built in onCreate.
 * onSaveInstanceState writes the same keys that onCreate reads back, so the two must change
 * together. Picker dialogs start other activities under request codes, and onActivityResult turns
 * each result into the avatar or an attachment path. sendMessage copies the form into the message
 * and runs SendMessage, which either saves preferences and finishes with RESULT_OK or shows an
 * error or retry dialog.
 */
package ru.calririo.activity.forum;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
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

import java.util.List;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.activity.user.LoginActivity;
import ru.calririo.adapters.AttachedImagesAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.ForumTopicMessageCreate;
import ru.calririo.entity.UserPicType;
import ru.calririo.exceptions.ExternalMemoryUnAvailableException;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.FileUtils;
import ru.calririo.utils.SettingsUtils;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.ProgressImageLoadingListener;
import ru.calririo.views.HorizontalListView;

/**
 * Implements both listeners so that one onClick switch handles every button and onCheckedChanged
 * reacts to the author radio group.
 */
public class CreateForumTopicMessageActivity extends BaseActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private static final String TAG = CreateForumTopicMessageActivity.class.getSimpleName();
	
	/**
	 * Request codes dispatched in onActivityResult: LOGIN is used for LoginActivity and the rest
	 * for image pickers, so each value must stay distinct.
	 */
	public static final int LOGIN = 1;
	public static final int GET_AVATAR_FROM_GALLERY = 2;
	public static final int GET_AVATAR_FROM_CAMERA = 3;
	public static final int GET_AVATAR_FROM_DEFAULT = 4;
	public static final int GET_IMAGE_FROM_GALLERY = 5;
	public static final int GET_IMAGE_FROM_CAMERA = 6;

	/**
	 * KEY_ID and KEY_QUOTE_TEXT are launch-intent extras; the other keys, plus KEY_ID again, name
	 * entries in the saved-instance bundle.
	 */
	public static final String KEY_ID = "id";
    public static final String KEY_AUTH_TYPE = "auth_type";
    public static final String KEY_ANONIM_NAME = "anonim_name";
    public static final String KEY_ANONIM_EMAIL = "anonim_email";
    public static final String KEY_IMAGE_TYPE = "img_type";
    public static final String KEY_IMAGE_SRC = "img_src";
    public static final String KEY_COMMENT_TEXT = "text";
    public static final String KEY_QUOTE_TEXT = "quote_text";
    public static final String KEY_SUBSCRIBE = "subscribe";
    public static final String KEY_TRANSLIT = "translit";
    public static final String KEY_IMAGES = "images";
    public static final String KEY_FILE_NAME = "file_name";

    /**
     * Created in both branches of onCreate before any setUserImage call, so setUserImage and
     * onSaveInstanceState can rely on it being non-null.
     */
    private ForumTopicMessageCreate mNewMessage;
    private RadioGroup mUserRG;
    private RadioButton mUserRB;
    private RadioButton mUserAnonimRB;
    private EditText mAnonimName;
    private ImageView mUserPicIV;
	private View mUserPicProgress;
    private EditText mCommentText;
    private EditText mAnonimEmail;
    private CheckBox mSubscribe;
    private CheckBox mTranslit;
    private AttachedImagesAdapter mImagesAdapter;
    private HorizontalListView mImagesLV;
    private Button mAddImageBtn;

	/**
	 * Name of the pending attachment file, chosen before the gallery or camera is launched and
	 * read back in onActivityResult. It is saved with the instance state so a recreated activity
	 * still finds the file.
	 */
	private String fileName;

	/**
	 * Created on the first showLoading call and reused by later sends.
	 */
	private Dialog mSpinner;

	/**
	 * Latest send task, replaced on every send and kept so that onDestroy can cancel it.
	 */
	private SendMessage mSendMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_message_create);

		mUserRG = (RadioGroup)findViewById(R.id.auth);
		mUserRG.setOnCheckedChangeListener(this);
		mUserRB = (RadioButton)findViewById(R.id.authUser);
		mUserRB.setTypeface(FontUtil.getArialRegular());
		mUserAnonimRB = (RadioButton)findViewById(R.id.authAnonim);
		mUserAnonimRB.setTypeface(FontUtil.getArialRegular());
        mAnonimName = (EditText)findViewById(R.id.name);
        mAnonimName.setTypeface(FontUtil.getArialRegular());
        mUserPicIV = (ImageView)findViewById(R.id.avatar);
		mUserPicProgress = findViewById(R.id.avatarProgress);
        Button changeUserPic = (Button)findViewById(R.id.btn_changeAvatar);
        changeUserPic.setTypeface(FontUtil.getGeorgiaRegular());
        changeUserPic.setOnClickListener(this);
        mCommentText = (EditText)findViewById(R.id.text);
        mCommentText.setTypeface(FontUtil.getArialRegular());
        mAnonimEmail = (EditText)findViewById(R.id.email);
        mAnonimEmail.setTypeface(FontUtil.getArialRegular());
        mSubscribe = (CheckBox)findViewById(R.id.subscribe);
        mTranslit = (CheckBox)findViewById(R.id.translit);

        mImagesAdapter = new AttachedImagesAdapter(this);
        mImagesLV = (HorizontalListView)findViewById(R.id.images);
        // Hides the attachment strip whenever the adapter reports a change that leaves it with no
        // items.
        mImagesAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (mImagesAdapter.isEmpty()) {
					mImagesLV.setVisibility(View.GONE);
				} else {
					mImagesLV.setVisibility(View.VISIBLE);
				}
			}
        });
        mImagesLV.setAdapter(mImagesAdapter);
		mAddImageBtn = (Button) findViewById(R.id.btn_addImage);
		mAddImageBtn.setTypeface(FontUtil.getGeorgiaRegular());
		mAddImageBtn.setOnClickListener(this);

        Button sendComment = (Button)findViewById(R.id.btn_send);
        sendComment.setTypeface(FontUtil.getGeorgiaRegular());
        sendComment.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);

		// When the auth id is checked, onCheckedChanged fires, and for the anonymous option it
		// resets the avatar to the default. setUserImage on the next statement then restores the
		// saved avatar, so the order of these two calls matters.
		if (savedInstanceState != null) {
            mNewMessage = new ForumTopicMessageCreate();
            mNewMessage.setTopicId(savedInstanceState.getInt(KEY_ID));
            mAnonimName.setText(savedInstanceState.getString(KEY_ANONIM_NAME));
            mAnonimEmail.setText(savedInstanceState.getString(KEY_ANONIM_EMAIL));
            mCommentText.setText(savedInstanceState.getString(KEY_COMMENT_TEXT));
            mSubscribe.setChecked(savedInstanceState.getBoolean(KEY_SUBSCRIBE));
            mTranslit.setChecked(savedInstanceState.getBoolean(KEY_TRANSLIT));
            mImagesAdapter.addAll((List<String>)savedInstanceState.getSerializable(KEY_IMAGES));
            fileName = savedInstanceState.getString(KEY_FILE_NAME);
            mUserRG.check(savedInstanceState.getInt(KEY_AUTH_TYPE));
            setUserImage(savedInstanceState.getString(KEY_IMAGE_SRC),
            			 (UserPicType)savedInstanceState.getSerializable(KEY_IMAGE_TYPE));
		} else {
			Bundle ext = getIntent().getExtras();
			// The topic id is required on first launch; showActivityForResult always supplies it,
			// and without it onCreate throws.
			if (ext == null || !ext.containsKey(KEY_ID)) {
				throw new IllegalArgumentException("data not passed");
			}
            mNewMessage = new ForumTopicMessageCreate();
            mNewMessage.setTopicId(ext.getInt(KEY_ID));
            String quoteText = ext.getString(KEY_QUOTE_TEXT);
            mCommentText.setText(quoteText);
            mAnonimName.setText(SettingsUtils.getAnonimNickName(this));
            mAnonimEmail.setText(SettingsUtils.getAnonimEmail(this));
            mSubscribe.setChecked(SettingsUtils.getIsSubscribeUpdates(this));
            mTranslit.setChecked(SettingsUtils.getTranslit(this));
            // Checking the user option fires onCheckedChanged, which hides the anonymous fields
            // and loads the stored user picture.
            if (SettingsUtils.hasAuthCredentials(this))
            	mUserRG.check(R.id.authUser);
		}

		// setRBAuth runs after restoring, so a saved user choice whose credentials are gone falls
		// back to anonymous. Visibility is then set explicitly, because check() fires the listener
		// only when the selection actually changes; with nothing checked (-1) the user layout is
		// used.
		setRBAuth();
		if (mUserRG.getCheckedRadioButtonId() == R.id.authAnonim) {
			showAnonimViews();
		} else {
			hideAnonimViews();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecks credentials on every resume, so the label and the selection follow the stored
		// settings, for example after returning from LoginActivity.
		setRBAuth();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The window goes with the activity: a send still running must not touch its dialogs.
		hideLoading();
		// cancel(false) lets the background call finish, but AsyncTask then runs onCancelled
		// instead of onPostExecute, so the destroyed activity writes no preferences and is not
		// finished a second time.
		if (mSendMessage != null) {
			mSendMessage.cancel(false);
		}
	}

	/**
	 * With credentials, labels the user option with the stored nickname. Otherwise it shows the
	 * generic label and moves a user selection to anonymous, which via onCheckedChanged shows the
	 * anonymous fields and resets the avatar.
	 */
	private void setRBAuth() {
		if (SettingsUtils.hasAuthCredentials(this))
			mUserRB.setText(SettingsUtils.getNickName(this));
		else {
			mUserRB.setText(R.string.auth_registrated);
			if (mUserRG.getCheckedRadioButtonId() == R.id.authUser)
				mUserRG.check(R.id.authAnonim);
		}
	}

	/* 
	 * Event Listeners
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_changeAvatar:
			// The dialog is told whether the user option is selected. Each callback starts a
			// picker whose result returns under the matching GET_AVATAR_ code. The camera writes
			// to the fixed avatar file, so GET_AVATAR_FROM_CAMERA reads that same path back.
			DialogHelper.showChangeUserPicDialog(this, 
				mUserRG.getCheckedRadioButtonId() == R.id.authUser,
					new DialogHelper.ChangeUserPicDialogListener() {
				
				@Override
				public void chooseImageFromGallery() {
					DialogHelper.chooseImageFromGallery(CreateForumTopicMessageActivity.this, CreateForumTopicMessageActivity.GET_AVATAR_FROM_GALLERY);
				}
				
				@Override
				public void chooseImageFromDefault() {
					DialogHelper.chooseImageFromDefault(CreateForumTopicMessageActivity.this, CreateForumTopicMessageActivity.GET_AVATAR_FROM_DEFAULT);
				}
				
				@Override
				public void chooseImageFromCamera() {
					try {
						DialogHelper.chooseImageFromCamera(CreateForumTopicMessageActivity.this, CreateForumTopicMessageActivity.GET_AVATAR_FROM_CAMERA, FileUtils.getAvatarFile());
					} catch (ExternalMemoryUnAvailableException e) {
						DialogHelper.showSdCardUnAvailable(CreateForumTopicMessageActivity.this);
					}
				}
			});
			break;
		case R.id.btn_send:
			sendMessage();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_addImage:
			// at most 5 attachments per message
			if (mImagesAdapter.getCount() < 5) {
				// A fresh date-based name is stored in fileName before each pick, and the result
				// handler writes or reads the attachment under it, so only one attachment pick can
				// be pending at a time. With 5 items attached, getCount() returns 5 and the limit
				// error is shown instead.
				DialogHelper.showGetImageDialog(this, new DialogHelper.GetImageDialogListener() {
					@Override public void chooseImageFromGallery() {
						fileName = FileUtils.getFileNameFromDate();
						DialogHelper.chooseImageFromGallery(CreateForumTopicMessageActivity.this, CreateForumTopicMessageActivity.GET_IMAGE_FROM_GALLERY);
					}					
					@Override public void chooseImageFromCamera() {
						try {
							fileName = FileUtils.getFileNameFromDate();
							DialogHelper.chooseImageFromCamera(CreateForumTopicMessageActivity.this, CreateForumTopicMessageActivity.GET_IMAGE_FROM_CAMERA, FileUtils.getTempFile(fileName));
						} catch (ExternalMemoryUnAvailableException e) {
							DialogHelper.showSdCardUnAvailable(CreateForumTopicMessageActivity.this);
						}
					}
				});
			} else {
				showError(getString(R.string.error_forum_attach_limit));
			}
			break;
		default:
			break;
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are acted on, except LOGIN, where a cancelled or failed login
        // switches the author back to anonymous. Storage failures from FileUtils show the SD card
        // dialog instead.
        switch (requestCode) {
        case LOGIN:
        	if (resultCode == RESULT_OK) {
        		showUserData();
        	} else {
        		mUserRG.check(R.id.authAnonim);
        	}
        	break;
        case GET_AVATAR_FROM_GALLERY:
        	if (resultCode == RESULT_OK) {
				try {
					// Gallery data is copied into the avatar file. In the camera case the camera
					// has already written there, so only the path is taken.
					String filePath = FileUtils.saveIntentDataToImageFile(this, data, FileUtils.getAvatarFile()).getAbsolutePath();
					setUserImage(filePath, UserPicType.FILE);
				} catch (ExternalMemoryUnAvailableException e) {
					DialogHelper.showSdCardUnAvailable(this);
				}
        	}
        	break;
        case GET_AVATAR_FROM_CAMERA:
        	if (resultCode == RESULT_OK) {
				try {
					String filePath = FileUtils.getAvatarFile().getAbsolutePath();
					setUserImage(filePath, UserPicType.FILE);
				} catch (ExternalMemoryUnAvailableException e) {
					DialogHelper.showSdCardUnAvailable(this);
				}
        	}
        	break;
        case GET_AVATAR_FROM_DEFAULT:
        	if (resultCode == RESULT_OK) {
				// The default-avatar picker returns a URI, which is shown and stored as a link
				// rather than as a local file.
				Uri chosenImageUri = data.getData();
        		setUserImage(chosenImageUri.toString(), UserPicType.LINK);
        	}
        	break;
        case GET_IMAGE_FROM_GALLERY:
        	if (resultCode == RESULT_OK) {
				try {
					// Copies the picked image into the temp file named by fileName and adds its
					// absolute path. The adapter change then makes the strip visible through the
					// observer.
					String filePath = FileUtils.saveIntentDataToImageFile(this, data, FileUtils.getTempFile(fileName)).getAbsolutePath();
					mImagesAdapter.add(filePath);
				} catch (ExternalMemoryUnAvailableException e) {
					DialogHelper.showSdCardUnAvailable(this);
				}
        	}
        	break;
        case GET_IMAGE_FROM_CAMERA:
        	if (resultCode == RESULT_OK) {
				try {
					mImagesAdapter.add(FileUtils.getTempFile(fileName).getAbsolutePath());
				} catch (ExternalMemoryUnAvailableException e) {
					DialogHelper.showSdCardUnAvailable(this);
				}
        	}
        	break;
        }
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Selecting the user option either shows stored user data or starts LoginActivity, whose
		// result arrives under LOGIN. Selecting anonymous shows the anonymous fields and clears
		// the avatar to the default. A cleared group (-1) matches neither case.
		switch (checkedId) {
		case R.id.authUser:
			if (mUserRB.isChecked()) {
				hideAnonimViews();
				if (SettingsUtils.hasAuthCredentials(this))
					showUserData();
				else {
					LoginActivity.showActivityForResult(this, LOGIN);
				}
			}
			break;
		case R.id.authAnonim:
			if (mUserAnonimRB.isChecked()) {
				showAnonimViews();
				setUserImage(null, UserPicType.LINK);
			}
			break;
		}
	}

	/*
	 * Helpers
	 */
	private void showUserData() {
		// Refreshes the label and loads the stored user picture as a link; if the credentials are
		// gone, setRBAuth switches to anonymous first.
		setRBAuth();
		setUserImage(SettingsUtils.getUserPic(this), UserPicType.LINK);
	}

	private void showAnonimViews() {
		// Anonymous authors get name and email fields but no attachment controls. Images already
		// attached stay in the adapter, just hidden.
		mAnonimName.setVisibility(View.VISIBLE);
		mAnonimEmail.setVisibility(View.VISIBLE);
		mImagesLV.setVisibility(View.GONE);
		mAddImageBtn.setVisibility(View.GONE);
	}

	private void hideAnonimViews() {
		mAnonimName.setVisibility(View.GONE);
		mAnonimEmail.setVisibility(View.GONE);
		// Matches the observer: the strip is shown only when it has items.
		mImagesLV.setVisibility((!mImagesAdapter.isEmpty()) ? View.VISIBLE : View.GONE);
		mAddImageBtn.setVisibility(View.VISIBLE);
	}

	private void setUserImage(String src, UserPicType type) {
		if (src != null) {
			switch (type) {
			case FILE:
				ImageLoader.getInstance().displayImage("file://" + src, mUserPicIV,
						(new DisplayImageOptions.Builder())
							.resetViewBeforeLoading(true)
							.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
							.build(), 
						new ProgressImageLoadingListener(mUserPicProgress, R.drawable.avatar_default, ImageView.ScaleType.CENTER_CROP));
				break;
			case LINK:
				ImageLoader.getInstance().displayImage(src, mUserPicIV,
						new ProgressImageLoadingListener(mUserPicProgress, R.drawable.avatar_default, ImageView.ScaleType.CENTER_CROP));
				break;
			}
			mNewMessage.setUserpic(src, type);
		} else {
			mUserPicIV.setImageResource(R.drawable.avatar_default);
			mNewMessage.setUserpic(null, UserPicType.LINK);
		}
	}

	private void sendMessage() {
		// User mode takes the name and email from stored settings, and anonymous mode takes them
		// from the fields. Everything is read from the views on each call, so a retry sends the
		// current form contents.
		if (mUserRG.getCheckedRadioButtonId() == R.id.authUser) {
			mNewMessage.setUsername(SettingsUtils.getNickName(this));
			mNewMessage.setEmail(SettingsUtils.getUserEmail(this));
		} else {
			mNewMessage.setUsername(mAnonimName.getText().toString());
			mNewMessage.setEmail(mAnonimEmail.getText().toString());
		}
		mNewMessage.setText(mCommentText.getText().toString());
		mNewMessage.setSignUpForUpdates(mSubscribe.isChecked());
		mNewMessage.setTranslitFlag(mTranslit.isChecked());
		// Attachments are read from the adapter at send time. Anonymous authors are not offered
		// images, so the hidden attachments stay behind.
		mNewMessage.setPics(mUserRG.getCheckedRadioButtonId() == R.id.authAnonim ? null : mImagesAdapter.getImages());
		// A new task is needed on every call because an AsyncTask can execute only once.
		mSendMessage = new SendMessage();
		mSendMessage.execute(mNewMessage);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Mirrors the restore branch of onCreate. The avatar comes from mNewMessage, which
        // setUserImage keeps current, rather than from the image view.
        outState.putInt(KEY_ID, mNewMessage.getTopicId());
        outState.putInt(KEY_AUTH_TYPE, mUserRG.getCheckedRadioButtonId());
        outState.putString(KEY_ANONIM_NAME, mAnonimName.getText().toString());
        outState.putString(KEY_ANONIM_EMAIL, mAnonimEmail.getText().toString());
        outState.putSerializable(KEY_IMAGE_TYPE, mNewMessage.getUserpicType());
        outState.putString(KEY_IMAGE_SRC, mNewMessage.getUserpicSrc());
        outState.putString(KEY_COMMENT_TEXT, mCommentText.getText().toString());
        outState.putBoolean(KEY_SUBSCRIBE, mSubscribe.isChecked());
        outState.putBoolean(KEY_TRANSLIT, mTranslit.isChecked());
        outState.putSerializable(KEY_IMAGES, mImagesAdapter.getImages());
        outState.putString(KEY_FILE_NAME, fileName);
	}

	public static void showActivityForResult(Activity act, int requestCode, int id) {
		// Opens the form with an empty body.
		showActivityForResult(act, requestCode, id, null);
	}

	/**
	 * When quote text is given, it pre-fills the message body; id becomes the KEY_ID extra that
	 * onCreate requires.
	 */
	public static void showActivityForResult(Activity act, int requestCode, int id, String comment) {
        Intent create = new Intent(act, CreateForumTopicMessageActivity.class);
        create.putExtra(KEY_ID, id);
        if (comment != null)
            create.putExtra(KEY_QUOTE_TEXT, comment);
        act.startActivityForResult(create, requestCode);
	}

	/*
	 * Common data-functions
	 */
	private class SendMessage extends AsyncTask<ForumTopicMessageCreate, Void, Boolean> {
		/**
		 * Set only from a WomanApiException message. It stays null for network and HTTP client
		 * failures, which makes showError offer a retry instead of a plain error.
		 */
		String mError;
		/**
		 * Assigned only when postForumTopicMessage returns normally, and read on the UI thread in
		 * onPostExecute.
		 */
		String userpicLink;

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		@Override
		protected Boolean doInBackground(ForumTopicMessageCreate... params) {
			try {
				// Runs on the background thread. Each caught failure is logged and leaves the
				// result false, and userpicLink stays unset.
				userpicLink = WomanApiUtil.postForumTopicMessage(params[0]);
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
			// Success is decided by whether the server returned a user picture link, not by the
			// Boolean result. When posting as a user, that link is stored as the user picture.
			if (userpicLink != null) {
				if (mUserRG.getCheckedRadioButtonId() == R.id.authUser) {
					SettingsUtils.setUserPic(getApplicationContext(), userpicLink);
				} else {
					// Anonymous name and email are remembered for the next message, and onCreate
					// reads them back. Subscribe and translit are stored in both modes.
					SettingsUtils.setAnonimNickName(getApplicationContext(), mAnonimName.getText().toString());
					SettingsUtils.setAnonimEmail(getApplicationContext(), mAnonimEmail.getText().toString());
				}
				SettingsUtils.setSubscribeUpdates(getApplicationContext(), mSubscribe.isChecked());
				SettingsUtils.setTranslit(getApplicationContext(), mTranslit.isChecked());
				// Tells the caller that started this through showActivityForResult that a message
				// was posted.
				setResult(RESULT_OK);
				finish();
			} else {
				// On failure the form stays open, and the author option is re-synced with stored
				// credentials before the error or retry dialog appears.
				setRBAuth();
				showError(mError);
			}
		}
	}

	/*
	 * UI Helpers
	 */
	protected void hideLoading() {
		// The guards allow calls before any spinner exists and repeat calls, such as onDestroy
		// after onPostExecute has already dismissed it.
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
		// A non-null server message is shown as a plain error. Null, as from a failed send, opens
		// a retry dialog whose action calls sendMessage again with the current form.
		if (error != null) {
			DialogHelper.showErrorDialog(this, error);
		} else {
			DialogHelper.showRetryDialog(this, R.string.error_send, new DialogHelper.WomanDialogListener() {
				@Override
				public void onAction() {
					sendMessage();
				}			
				@Override
				public void onClose() { }
			});
		}
	}
}
