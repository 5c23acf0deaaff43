/*
 * Lets the user send a complaint with free text about one forum message, whose id arrives as an
 * intent extra. The send button starts a ComplainTask that shows a progress dialog, calls the API
 * in the background and, on the main thread, shows a success dialog that closes the screen or an
 * error. A failure carrying an API error message gets a plain error dialog, while other failures
 * get a retry dialog that starts a new task. The task is cancelled and the spinner dismissed when
 * the activity is destroyed.
 */
package ru.calririo.activity.forum;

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

public class ComplainForumMessageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG             = ComplainForumMessageActivity.class.getSimpleName();
    public static final String KEY_MESSAGE_ID   = "id";

    private EditText           mComplainTextET;

    private int                mMessageId;

    private Dialog             mSpinner;

    private ComplainTask       mComplainTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain);

        Bundle extras = getIntent().getExtras();
        // Extras that are present but lack the id throw at once; with no extras at all the id
        // stays 0.
        if (extras != null) {
            if (!extras.containsKey(KEY_MESSAGE_ID)) {
                throw new IllegalArgumentException("comment id not passed");
            }
            mMessageId = extras.getInt(KEY_MESSAGE_ID);
        }

        ((TextView) findViewById(R.id.desc)).setTypeface(FontUtil.getArialItalic());
        mComplainTextET = (EditText) findViewById(R.id.comnplainText);
        mComplainTextET.setTypeface(FontUtil.getArialRegular());

        Button btnComplain = (Button) findViewById(R.id.btn_complain);
        btnComplain.setTypeface(FontUtil.getGeorgiaRegular());
        btnComplain.setOnClickListener(this);

        findViewById(R.id.btn_back).setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The window goes with the activity: a send still running must not touch its dialogs.
        hideLoading();
        // With the task cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no
        // result dialog is shown. Passing false lets a request already in progress run to its end
        // without being interrupted.
        if (mComplainTask != null) {
            mComplainTask.cancel(false);
        }
    }

    public static void showActivity(Context context, int id) {
        Intent complain = new Intent(context, ComplainForumMessageActivity.class);
        complain.putExtra(KEY_MESSAGE_ID, id);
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
        default:
            break;
        }
    }

    private void sendComplain() {
        // Each send, including one started from the retry dialog, creates a new task, because an
        // AsyncTask can run only once; the field keeps only the latest task for onDestroy.
        mComplainTask = new ComplainTask();
        mComplainTask.execute(mComplainTextET.getText().toString());
    }

    protected void hideLoading() {
        if (mSpinner != null && mSpinner.isShowing()) {
            mSpinner.dismiss();
        }
    }

    protected void showLoading() {
        // The dialog is created on first use and reused by later sends.
        if (mSpinner == null) {
            mSpinner = DialogHelper.createProgressDialog(this);
        }
        mSpinner.show();
    }

    protected void showOkMessage() {
        // Both closing the dialog and confirming it end the screen after a successful send.
        DialogHelper.showMessageDialog(this, R.string.message_complain_send, new DialogHelper.WomanDialogListener() {
            @Override
            public void onAction() {
                finish();
            }

            @Override
            public void onClose() {
                finish();
            }
        });
    }

    protected void showError(String error) {
        // A non-null message comes only from a WomanApiException; network and HTTP client failures
        // leave it null and so offer a retry instead.
        if (error != null) {
            DialogHelper.showErrorDialog(this, error);
        } else {
            DialogHelper.showRetryDialog(this, R.string.error_send, new DialogHelper.WomanDialogListener() {

                @Override
                public void onAction() {
                    sendComplain();
                }

                @Override
                public void onClose() {
                }
            });
        }
    }

    private class ComplainTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Written on the background thread and read in onPostExecute; it stays null unless the API
         * raised an error.
         */
        String mError;

        @Override
        protected void onPreExecute() {
            showLoading();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The complaint text is the single parameter passed by sendComplain. All three
                // exception types are logged and end in false.
                return WomanApiUtil.complainForumMessage(mMessageId, params[0]);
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
        protected void onPostExecute(Boolean res) {
            // The spinner is dismissed before the result dialog appears, so both are never on
            // screen together.
            hideLoading();
            if (res) {
                showOkMessage();
            } else {
                showError(mError);
            }
        }
    }
}
