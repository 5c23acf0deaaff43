/*
 * Lets a user compose and post a forum topic: choose a rubric, post as a registered user or
 * anonymously, set an avatar, write a title and text, attach up to five images and set the
 * subscribe and translit options. Picked images come back through onActivityResult under request
 * codes. Avatar results go to one avatar file, while attachments go to a temp file named by
 * fileName. setUserImage keeps mTopic's userpic current at all times, while sendTopic copies the
 * rest of the form into mTopic only when sending. The SendTopic task then posts it, and on success
 * it saves the user's choices to SettingsUtils as defaults for the next form. Instance state saves
 * the form so it survives recreation, including the pending fileName.
 */
package ru.calririo.activity.forum;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.TextView;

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
import ru.calririo.entity.ForumTopicCreate;
import ru.calririo.entity.Rubric;
import ru.calririo.entity.RubricType;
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
 * The activity is its own click listener for every button and its own listener for the author
 * radio group, so both dispatch on view id.
 */
public class CreateForumTopicActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    // request codes
    static public final int LOGIN = 1;
    /**
     * Each request code selects a branch in onActivityResult. Avatar codes end in setUserImage,
     * image codes end in mImagesAdapter, LOGIN switches author mode and SELECT_RUBRIC replaces
     * mRubric.
     */
    public static final int GET_AVATAR_FROM_GALLERY = 2;
    public static final int GET_AVATAR_FROM_CAMERA = 3;
    public static final int GET_AVATAR_FROM_DEFAULT = 4;
    public static final int GET_IMAGE_FROM_GALLERY = 5;
    public static final int GET_IMAGE_FROM_CAMERA = 6;
    public static final int SELECT_RUBRIC = 7;

    /**
     * KEY_RUBRIC is used in three places: the launching intent extra, the result extra of rubric
     * selection and the saved state bundle. The other keys name entries of the saved state bundle.
     */
    public static final String KEY_RUBRIC = "rubric";
    public static final String KEY_AUTH_TYPE = "auth_type";
    public static final String KEY_ANONIM_NAME = "anonim_name";
    public static final String KEY_ANONIM_EMAIL = "anonim_email";
    public static final String KEY_IMAGE_TYPE = "img_type";
    public static final String KEY_IMAGE_SRC = "img_src";
    public static final String KEY_TEXT = "text";
    public static final String KEY_IMAGES = "images";
    public static final String KEY_SUBSCRIBE = "subscribe";
    public static final String KEY_TRANSLIT = "translit";
    public static final String KEY_TITLE = "title";
    public static final String KEY_FILE_NAME = "file_name";

    private static final String TAG = CreateForumTopicActivity.class.getSimpleName();

    private TextView mRubricTV;
    private EditText mTitle;
    private RadioGroup mUserRG;
    private RadioButton mUserRB;
    private RadioButton mUserAnonimRB;
    private EditText mAnonimName;
    private ImageView mUserPicIV;
    private View mUserPicProgress;
    private EditText mText;
    private EditText mAnonimEmail;
    private CheckBox mSubscribe;
    private CheckBox mTranslit;
    /**
     * Holds the absolute paths of attached images, and its count enforces the five-image limit in
     * onClick.
     */
    private AttachedImagesAdapter mImagesAdapter;
    private HorizontalListView mImagesLV;

    private Button mAddImageBtn;
    private Dialog mSpinner;

    /**
     * Set in onCreate from the intent or from saved state, and replaced only by a successful
     * rubric selection.
     */
    private Rubric mRubric;
    /**
     * Holds the data that will be sent. The userpic is written whenever the avatar changes, and
     * the other fields are overwritten on every send, so a retry reuses the same object.
     */
    private ForumTopicCreate mTopic;
    /**
     * Generated when an attach option is picked and read back in onActivityResult to rebuild the
     * same temp file path. It is saved in state because the activity may be recreated while the
     * camera or gallery is open.
     */
    private String fileName;
    /**
     * The most recent send task, kept so that onDestroy can cancel it.
     */
    private SendTopic mSendTopic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_topic_create);
        //screen title
        TextView titleTV = (TextView)findViewById(R.id.screen_title);
        titleTV.setTypeface(FontUtil.getGeorgiaRegular());

        //auth
        mUserRG = (RadioGroup)findViewById(R.id.auth);
        mUserRG.setOnCheckedChangeListener(this);
        mUserRB = (RadioButton)findViewById(R.id.authUser);
        mUserRB.setTypeface(FontUtil.getArialRegular());
        mUserAnonimRB = (RadioButton)findViewById(R.id.authAnonim);
        mUserAnonimRB.setTypeface(FontUtil.getArialRegular());
        mAnonimName = (EditText)findViewById(R.id.name);
        mAnonimName.setTypeface(FontUtil.getArialRegular());

        //avatar
        mUserPicIV = (ImageView)findViewById(R.id.avatar);
        mUserPicProgress = findViewById(R.id.avatarProgress);
        Button changeUserPic = (Button)findViewById(R.id.btn_changeAvatar);
        changeUserPic.setTypeface(FontUtil.getGeorgiaRegular());
        changeUserPic.setOnClickListener(this);

        //rubric
        mRubricTV = (TextView)findViewById(R.id.rubric_name);
        mRubricTV.setTypeface(FontUtil.getArialRegular());

        //title
        mTitle = (EditText)findViewById(R.id.title);
        mTitle.setTypeface(FontUtil.getArialRegular());

        //Text
        mText = (EditText)findViewById(R.id.text);
        mText.setTypeface(FontUtil.getArialRegular());

        // email
        mAnonimEmail = (EditText)findViewById(R.id.email);
        mAnonimEmail.setTypeface(FontUtil.getArialRegular());

        // options
        mSubscribe = (CheckBox)findViewById(R.id.subscribe);
        mTranslit = (CheckBox)findViewById(R.id.translit);

        // images
        mImagesAdapter = new AttachedImagesAdapter(this);
        mImagesLV = (HorizontalListView)findViewById(R.id.images);
        // Shows the attachment strip only while it has images, re-evaluated on every adapter
        // change.
        mImagesAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if(mImagesAdapter.isEmpty()){
                    mImagesLV.setVisibility(View.GONE);
                } else {
                    mImagesLV.setVisibility(View.VISIBLE);
                }
            }
        });
        mImagesLV.setAdapter(mImagesAdapter);
        mAddImageBtn = (Button)findViewById(R.id.btn_addImage);
        mAddImageBtn.setTypeface(FontUtil.getGeorgiaRegular());
        mAddImageBtn.setOnClickListener(this);

        //buttons
        Button sendComment = (Button)findViewById(R.id.btn_send);
        sendComment.setTypeface(FontUtil.getGeorgiaRegular());
        sendComment.setOnClickListener(this);
        findViewById(R.id.btn_selectRubric).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        // Restore path. mTopic must exist before any radio check below, because check fires
        // onCheckedChanged, which can call setUserImage and write to mTopic.
        if (savedInstanceState != null) {
            mTopic = new ForumTopicCreate();
            mRubric = (Rubric) savedInstanceState.getSerializable(KEY_RUBRIC);
            mAnonimName.setText(savedInstanceState.getString(KEY_ANONIM_NAME));
            mAnonimEmail.setText(savedInstanceState.getString(KEY_ANONIM_EMAIL));
            mText.setText(savedInstanceState.getString(KEY_TEXT));
            mSubscribe.setChecked(savedInstanceState.getBoolean(KEY_SUBSCRIBE));
            mTranslit.setChecked(savedInstanceState.getBoolean(KEY_TRANSLIT));
            mUserRG.check(savedInstanceState.getInt(KEY_AUTH_TYPE));
            mImagesAdapter.addAll((List<String>)savedInstanceState.getSerializable(KEY_IMAGES));
            fileName = savedInstanceState.getString(KEY_FILE_NAME);
            setUserImage(savedInstanceState.getString(KEY_IMAGE_SRC), (UserPicType)savedInstanceState.getSerializable(KEY_IMAGE_TYPE));
        } else {
            Bundle extras = getIntent().getExtras();
            // showActivity always puts the rubric, so a missing extra means the activity was
            // started some other way.
            if (extras==null || !extras.containsKey(KEY_RUBRIC)){
                throw new IllegalArgumentException("rubric not passed");
            }
            // rubric passed by the starting intent
            mRubric = (Rubric)getIntent().getExtras().getSerializable(KEY_RUBRIC);
            // Created before the auth check below for the same reason as in the restore path.
            mTopic = new ForumTopicCreate();
            // init views
            mAnonimName.setText(SettingsUtils.getAnonimNickName(this));
            mAnonimEmail.setText(SettingsUtils.getAnonimEmail(this));
            mSubscribe.setChecked(SettingsUtils.getIsSubscribeUpdates(this));
            mTranslit.setChecked(SettingsUtils.getTranslit(this));
            if (SettingsUtils.hasAuthCredentials(this)) {
                // Fires onCheckedChanged, which hides the anonymous fields and shows the stored
                // user data.
                mUserRG.check(R.id.authUser);
            }
        }
        setRubricName();
        // May switch the selection to anonymous if no credentials remain, so the visibility choice
        // below runs only after it.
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
        // Re-checks credentials on each resume, so a logout while paused relabels the button and
        // drops back to anonymous.
        setRBAuth();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The window goes with the activity: a send still running must not touch its dialogs.
        hideLoading();
        if (mSendTopic != null) {
            // With cancel(false) any request in flight may finish, but AsyncTask then skips
            // onPostExecute, so the finished activity is not touched.
            mSendTopic.cancel(false);
        }
    }

    /**
     * Labels the registered option with the stored nickname. Without credentials it shows the
     * generic label and moves a registered selection to anonymous, which through onCheckedChanged
     * resets the avatar.
     */
    private void setRBAuth(){
        if (SettingsUtils.hasAuthCredentials(this)) {
            mUserRB.setText(SettingsUtils.getNickName(this));
        }else{
            mUserRB.setText(R.string.auth_registrated);
            if (mUserRG.getCheckedRadioButtonId() == R.id.authUser) {
                mUserRG.check(R.id.authAnonim);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_changeAvatar:
                // The second argument tells the dialog whether the registered author is selected.
                DialogHelper.showChangeUserPicDialog(this, mUserRG.getCheckedRadioButtonId() == R.id.authUser,
                        new DialogHelper.ChangeUserPicDialogListener() {
                            @Override
                            public void chooseImageFromGallery() {
                                DialogHelper.chooseImageFromGallery(CreateForumTopicActivity.this, GET_AVATAR_FROM_GALLERY);
                            }

                            @Override
                            public void chooseImageFromDefault() {
                                DialogHelper.chooseImageFromDefault(CreateForumTopicActivity.this, GET_AVATAR_FROM_DEFAULT);
                            }

                            @Override
                            public void chooseImageFromCamera() {
                                try {
                                    // The camera writes straight into the avatar file, which the
                                    // GET_AVATAR_FROM_CAMERA result reads back.
                                    DialogHelper.chooseImageFromCamera(CreateForumTopicActivity.this, GET_AVATAR_FROM_CAMERA, FileUtils.getAvatarFile());
                                } catch (ExternalMemoryUnAvailableException e) {
                                    DialogHelper.showSdCardUnAvailable(CreateForumTopicActivity.this);
                                }
                            }
                        });
                break;
            case R.id.btn_send:
                sendTopic();
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_addImage:
                // With 4 images attached, the dialog opens and the fifth can be added. With 5
                // attached, the error is shown instead.
                if (mImagesAdapter.getCount() >= 5) {
                    showError(getString(R.string.error_forum_attach_limit));
                }else {
                    DialogHelper.showGetImageDialog(this, new DialogHelper.GetImageDialogListener() {
                        @Override
                        public void chooseImageFromGallery() {
                            // Assigned before the picker starts so onActivityResult can compute
                            // the same temp file.
                            fileName = FileUtils.getFileNameFromDate();
                            DialogHelper.chooseImageFromGallery(CreateForumTopicActivity.this, GET_IMAGE_FROM_GALLERY);
                        }

                        @Override
                        public void chooseImageFromCamera() {
                            try {
                                fileName = FileUtils.getFileNameFromDate();
                                DialogHelper.chooseImageFromCamera(CreateForumTopicActivity.this, GET_IMAGE_FROM_CAMERA, FileUtils.getTempFile(fileName));
                            } catch (ExternalMemoryUnAvailableException e) {
                                DialogHelper.showSdCardUnAvailable(CreateForumTopicActivity.this);
                            }
                        }
                    });
                }
                break;
            case R.id.btn_selectRubric:
                // Passes the current rubric, and the choice returns under SELECT_RUBRIC.
                SeletecRubricActivity.showActivityForResult(this, mRubric, SELECT_RUBRIC);
                break;
        }
    }

    /**
     * on recive data from activity or dialog
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes other than RESULT_OK leave the form unchanged, except for LOGIN, which
        // reverts to anonymous.
        switch (requestCode) {
            case LOGIN:
                if (resultCode == RESULT_OK) {
                    showUserData();
                } else {
                    // Failed or cancelled login: this check fires onCheckedChanged, which shows
                    // the anonymous fields and resets the avatar.
                    mUserRG.check(R.id.authAnonim);
                }
                break;
            case GET_AVATAR_FROM_GALLERY:
                if (resultCode == RESULT_OK) {
                    try {
                        // The picked gallery image is copied into the avatar file and then shown
                        // from that file.
                        setUserImage(FileUtils.saveIntentDataToImageFile(this, data, FileUtils.getAvatarFile())
                                .getAbsolutePath(), UserPicType.FILE);
                    } catch (ExternalMemoryUnAvailableException e) {
                        DialogHelper.showSdCardUnAvailable(this);
                    }
                }
                break;
            case GET_AVATAR_FROM_CAMERA:
                if (resultCode == RESULT_OK) {
                    try {
                        setUserImage(FileUtils.getAvatarFile().getAbsolutePath(), UserPicType.FILE);
                    } catch (ExternalMemoryUnAvailableException e) {
                        DialogHelper.showSdCardUnAvailable(this);
                    }
                }
                break;
            case GET_AVATAR_FROM_DEFAULT:
                if (resultCode == RESULT_OK) {
                    // A default avatar is kept as its URI string and loaded as a link.
                    Uri chosenImageUri = data.getData();
                    setUserImage(chosenImageUri.toString(), UserPicType.LINK);
                }
                break;
            case GET_IMAGE_FROM_GALLERY:
                if (resultCode == RESULT_OK) {
                    try {
                        // The gallery image is copied into the temp file named when the picker was
                        // started.
                        mImagesAdapter.add(FileUtils.saveIntentDataToImageFile(this, data, FileUtils.getTempFile(fileName)).getAbsolutePath());
                    } catch (ExternalMemoryUnAvailableException e) {
                        DialogHelper.showSdCardUnAvailable(this);
                    }
                }
                break;
            case GET_IMAGE_FROM_CAMERA:
                if (resultCode == RESULT_OK) {
                    try {
                        // The camera already wrote the photo to this temp file, so only its path
                        // is added.
                        mImagesAdapter.add(FileUtils.getTempFile(fileName).getAbsolutePath());
                    } catch (ExternalMemoryUnAvailableException e) {
                        DialogHelper.showSdCardUnAvailable(this);
                    }
                }
                break;
            case SELECT_RUBRIC:
                // If no rubric comes back, the current rubric stays.
                if (resultCode == RESULT_OK && data != null &&  data.getExtras() != null && data.getExtras().containsKey(KEY_RUBRIC)) {
                    mRubric = (Rubric)data.getExtras().getSerializable(KEY_RUBRIC);
                    setRubricName();
                }
                break;
        }
    }


    /**
     * on change auth selection
     * @param group
     * @param checkedId
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // isChecked guards against acting on a button that is not actually selected.
        switch (checkedId){
            case R.id.authUser:
                if (mUserRB.isChecked()) {
                    hideAnonimViews();
                    if (SettingsUtils.hasAuthCredentials(this)) {
                        showUserData();
                    } else {
                        // When there are no credentials, login opens and its outcome arrives under
                        // LOGIN in onActivityResult.
                        LoginActivity.showActivityForResult(this, LOGIN);
                    }
                }
                break;

            case R.id.authAnonim:
                if (mUserAnonimRB.isChecked()) {
                    showAnonimViews();
                    // Anonymous authors start with the default avatar, and mTopic's userpic is
                    // cleared with it.
                    setUserImage(null, UserPicType.LINK);
                }
                break;
        }
    }

    // set user data to views
    private void showUserData(){
        // Refreshes the nickname label first, then loads the stored user picture as a link.
        setRBAuth();
        setUserImage(SettingsUtils.getUserPic(this), UserPicType.LINK);
    }

    // show anonymous author fields, hide image attachments
    private void showAnonimViews(){
        mAnonimName.setVisibility(View.VISIBLE);
        mAnonimEmail.setVisibility(View.VISIBLE);
        // Attachments are hidden in anonymous mode, which matches sendTopic sending no images for
        // anonymous authors.
        mImagesLV.setVisibility(View.GONE);
        mAddImageBtn.setVisibility(View.GONE);
    }

    // hide anonymous author fields, show image attachments
    private void hideAnonimViews(){
        mAnonimName.setVisibility(View.GONE);
        mAnonimEmail.setVisibility(View.GONE);
        // The list reappears only if images are attached.
        mImagesLV.setVisibility(mImagesAdapter.isEmpty()? View.GONE : View.VISIBLE);
        mAddImageBtn.setVisibility(View.VISIBLE);
    }

    // set rubric
    private void setRubricName(){
        // if we selected "parent" rubric - empty name
        mRubricTV.setText((mRubric == null || mRubric.hasSubRubrics()) ? null : mRubric.getName());
    }

    /**
     * set user image
     * @param src - src
     * @param type - type of src (file or link)
     */
    private void setUserImage(String src, UserPicType type){
        // A null source means the default avatar, and mTopic is cleared to match.
        if (src != null) {
            switch (type) {
                case FILE:
                    ImageLoader.getInstance().displayImage("file://" + src, mUserPicIV
                            , new DisplayImageOptions.Builder().resetViewBeforeLoading(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build()
                            , new ProgressImageLoadingListener(mUserPicProgress, R.drawable.avatar_default, ImageView.ScaleType.CENTER_CROP));
                    break;
                case LINK:
                    ImageLoader.getInstance().displayImage(src, mUserPicIV
                            , new ProgressImageLoadingListener(mUserPicProgress, R.drawable.avatar_default, ImageView.ScaleType.CENTER_CROP));
                    break;
            }
            // Recorded on mTopic every time, so both sending and onSaveInstanceState see the
            // avatar currently shown.
            mTopic.setUserpic(src, type);
        } else {
            mUserPicIV.setImageResource(R.drawable.avatar_default);
            mTopic.setUserpic(null, UserPicType.LINK);
        }
    }

    /**
     * Fills the topic from the form and sends it.
     */
    private void sendTopic(){
        // username and email
        if (mUserRG.getCheckedRadioButtonId() == R.id.authUser) {
            // Registered authors send the stored nickname and email instead of the hidden form
            // fields.
            mTopic.setUsername(SettingsUtils.getNickName(this));
            mTopic.setEmail(SettingsUtils.getUserEmail(this));
        }else{
            mTopic.setUsername(mAnonimName.getText().toString());
            mTopic.setEmail(mAnonimEmail.getText().toString());
        }
        // rubric
        if (mRubric.hasSubRubrics()) {
            // A parent rubric with sub-rubrics shows an empty name and is sent as -1.
            mTopic.setRubricId(-1);
        } else {
            // An id of -1 falls back to the parent's id. For example, a rubric with id -1 under a
            // parent with id 12 sends 12, and a rubric with id 30 sends 30.
            mTopic.setRubricId(mRubric.getId() == -1 ? mRubric.getParent().getId() : mRubric.getId());
        }
        // data
        mTopic.setTitle(mTitle.getText().toString());
        mTopic.setText(mText.getText().toString());
        mTopic.setSignUpForUpdates(mSubscribe.isChecked());
        mTopic.setTranslitFlag(mTranslit.isChecked());
        // Anonymous authors are not offered images, so the hidden attachments stay behind.
        mTopic.setPics(mUserRG.getCheckedRadioButtonId() == R.id.authAnonim ? null : mImagesAdapter.getImages());

        // An AsyncTask instance runs only once, so every send, including a retry from the error
        // dialog, creates a new task.
        mSendTopic = new SendTopic();
        mSendTopic.execute(mTopic);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The userpic is taken from mTopic, which setUserImage keeps current, not from the image
        // view.
        outState.putSerializable(KEY_RUBRIC, mRubric);
        outState.putInt(KEY_AUTH_TYPE, mUserRG.getCheckedRadioButtonId());
        outState.putString(KEY_ANONIM_NAME, mAnonimName.getText().toString());
        outState.putString(KEY_ANONIM_EMAIL, mAnonimEmail.getText().toString());
        outState.putSerializable(KEY_IMAGE_TYPE, mTopic.getUserpicType());
        outState.putString(KEY_IMAGE_SRC, mTopic.getUserpicSrc());
        outState.putString(KEY_TEXT, mText.getText().toString());
        outState.putSerializable(KEY_IMAGES, mImagesAdapter.getImages());
        outState.putBoolean(KEY_SUBSCRIBE, mSubscribe.isChecked());
        outState.putBoolean(KEY_TRANSLIT, mTranslit.isChecked());
        outState.putString(KEY_FILE_NAME, fileName);
    }

    /**
     * Show activity.
     * @param context - context
     * @param rubric - rubric. Must be of type forum.
     */
    static public void showActivity(Context context, Rubric rubric){
        // Checks both presence and forum type. onCreate checks only that the extra exists.
        if (rubric == null) {
            throw new IllegalArgumentException("rubric can't be null");
        } else if (rubric.getType() != RubricType.FORUM) {
            throw new IllegalArgumentException("rubric must be a forum rubric");
        }
        Intent create = new Intent(context, CreateForumTopicActivity.class);
        create.putExtra(KEY_RUBRIC, rubric);
        context.startActivity(create);
    }

    /**
     * Safe to call when nothing is showing, as onDestroy and onPostExecute do.
     */
    protected void hideLoading(){
        if(mSpinner != null && mSpinner.isShowing()){
            mSpinner.dismiss();
        }
    }

    protected void showLoading(){
        // The dialog is created on first use and reused for later sends.
        if(mSpinner == null){
            mSpinner = DialogHelper.createProgressDialog(CreateForumTopicActivity.this);
        }
        mSpinner.show();
    }

    /**
     * A non-null message comes from the API and is only shown. Null means a network or HTTP
     * failure and offers a retry, which calls sendTopic again with the form as it is then.
     */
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
                            sendTopic();
                        }
                    });
        }
    }


    /**
     * Runs the post off the main thread, with a progress dialog shown from onPreExecute until
     * onPostExecute.
     */
    private class SendTopic extends AsyncTask<ForumTopicCreate, Void, Boolean> {

        /**
         * The value returned by postForumTopic. onPostExecute treats a non-null value as success,
         * not the Boolean result.
         */
        String userpicLink;
        /**
         * Set only for WomanApiException, so other failures reach showError as null and get the
         * retry dialog.
         */
        String mError;

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Boolean doInBackground(ForumTopicCreate... params) {

            try {
                // The task is given a single topic, always params[0].
                userpicLink = WomanApiUtil.postForumTopic(params[0]);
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
            // A null link takes the error branch even when result is true.
            if (userpicLink != null) {
                if (mUserRG.getCheckedRadioButtonId() == R.id.authUser) {
                    // Stores the returned link as the registered user's picture. For anonymous
                    // authors it remembers the name and email so onCreate can prefill them next
                    // time.
                    SettingsUtils.setUserPic(getApplicationContext(), userpicLink);
                } else {
                    SettingsUtils.setAnonimNickName(getApplicationContext(), mAnonimName.getText().toString());
                    SettingsUtils.setAnonimEmail(getApplicationContext(), mAnonimEmail.getText().toString());
                }
                // Both options become the defaults that onCreate reads for the next form.
                SettingsUtils.setSubscribeUpdates(getApplicationContext(), mSubscribe.isChecked());
                SettingsUtils.setTranslit(getApplicationContext(), mTranslit.isChecked());
                finish();
            } else {
                // Re-checks credentials before reporting the error, so the author choice matches
                // the current login state.
                setRBAuth();
                showError(mError);
            }
        }
    }
}
