/*
 * Shows one forum topic's messages a page at a time, with a period filter, page navigation, a
 * favorite toggle, sharing and a way to post a new message. The ForumTopic object holds the shared
 * state: current page, max page and period. Every navigation path first changes the topic's page
 * and then calls loadContent, which copies the checked period into the topic and starts a
 * GetMessages task. That task clears the list, fetches in the background and, back on the UI
 * thread, fills the adapter, clamps the page and refreshes the page label and the four navigation
 * buttons. The topic, the checked period id and the loaded messages are saved across recreation,
 * so a restored screen with messages skips the first fetch.
 */
package ru.calririo.activity.forum;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.List;

import ru.calririo.R;
import ru.calririo.activity.BaseActivity;
import ru.calririo.activity.ShareActivity;
import ru.calririo.adapters.TopicMessagesAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.ForumSortPeriod;
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.ForumTopicMessage;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.UI.AdWiredSmallBannerHelper;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.UIHelper;

public class ForumTopicActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = ForumTopicActivity.class.getSimpleName();

    public static final String KEY_TOPIC = "topic";
    public static final String KEY_PERIOD = "period";
    public static final String KEY_MESSAGES = "messages";
    /**
     * Request code passed to CreateForumTopicMessageActivity and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_CREATE_MESSAGE = 1;

    private View mProgress;

    private ListView mMessagesLV;
    private RadioGroup mSortPeriodRG;
    private Button btnPage;
    private ImageButton btnFirst, btnPrevious, btnNext, btnLast;

    private Button mAddToFavoriteBtn, mDelFromFavoriteBtn;

    private TopicMessagesAdapter mAdapter;
    private ForumTopic mTopic;

    private AdWiredSmallBannerHelper mAdView;

    /**
     * The most recent fetch, kept so that the next loadContent call can cancel it before starting
     * another.
     */
    private GetMessages mGetMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_topic);

        mProgress = findViewById(R.id.progress);

        mMessagesLV = (ListView) findViewById(R.id.content);
        mAdapter = new TopicMessagesAdapter(this);
        mMessagesLV.setAdapter(mAdapter);

        mSortPeriodRG = (RadioGroup) findViewById(R.id.sortPeriod);
        UIHelper.setRadioGroupTypeFace(mSortPeriodRG, FontUtil.getArialRegular());

        // Saved state wins over the intent; restored messages fill the adapter, so the isEmpty
        // check further down skips a network fetch unless the saved list was empty.
        if (savedInstanceState != null) {
            mTopic = (ForumTopic) savedInstanceState.getSerializable(KEY_TOPIC);
            // The period listener is attached only below, so restoring the checked button here
            // does not reset the page or start a reload.
            mSortPeriodRG.check(savedInstanceState.getInt(KEY_PERIOD));
            mAdapter.addMessages((List) savedInstanceState.getSerializable(KEY_MESSAGES));
            mAdapter.setAdsOffset(mMessagesLV);
        } else if (getIntent().getExtras() != null) {
            mTopic = (ForumTopic) getIntent().getExtras().getSerializable(KEY_TOPIC);
        }

        // Both branches can leave the topic null, for example when there is no saved state and the
        // intent has no extras.
        if (mTopic == null) throw new IllegalArgumentException("forum topic not passed");

        mSortPeriodRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any change of period goes back to page 1 before reloading.
                mTopic.setCurrentPage(1);
                loadContent();
            }
        });

        View emptyView = findViewById(R.id.emptyView);
        TextView emptyTV = (TextView) emptyView.findViewById(R.id.empty);
        emptyTV.setTypeface(FontUtil.getArialRegular());

        Button retryBtn = (Button) emptyView.findViewById(R.id.btn_retry);
        retryBtn.setTypeface(FontUtil.getGeorgiaRegular());
        retryBtn.setOnClickListener(this);
        // The ListView shows this view whenever the adapter is empty: while a fetch runs, since
        // onPreExecute clears it, and after a failed or empty fetch; its retry button reloads the
        // current page.
        mMessagesLV.setEmptyView(emptyView);

        btnPage = (Button) findViewById(R.id.btn_page);
        btnPage.setTypeface(FontUtil.getGeorgiaRegular());
        btnPage.setOnClickListener(this);

        Button btnAddMessage = (Button) findViewById(R.id.btn_addMessage);
        btnAddMessage.setTypeface(FontUtil.getGeorgiaRegular());
        btnAddMessage.setOnClickListener(this);

        mAddToFavoriteBtn = (Button) findViewById(R.id.btn_addFavorite);
        mAddToFavoriteBtn.setOnClickListener(this);

        mDelFromFavoriteBtn = (Button) findViewById(R.id.btn_delFavorite);
        mDelFromFavoriteBtn.setOnClickListener(this);

        findViewById(R.id.btn_back).setOnClickListener(this);

        btnFirst = (ImageButton) findViewById(R.id.btn_first);
        btnFirst.setOnClickListener(this);
        btnPrevious = (ImageButton) findViewById(R.id.btn_previous);
        btnPrevious.setOnClickListener(this);
        btnNext = (ImageButton) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        btnLast = (ImageButton) findViewById(R.id.btn_last);
        btnLast.setOnClickListener(this);

        // The page label and navigation state are set from the topic's stored page numbers before
        // any load finishes; onPostExecute sets them again once the load is done.
        btnPage.setText(String.valueOf(mTopic.getCurrentPage()));
        setNavigationButtonStatus();

        // Fetch only when nothing was restored; a restored non-empty list is shown as it was
        // saved.
        if (mAdapter.isEmpty()) {
            loadContent();
        }

        findViewById(R.id.btn_share).setOnClickListener(this);

        configureFavButton();

        // The banner helper receives the screen width (the x of the returned size).
        Point size = UIHelper.getScreenSize(this);
        mAdView = new AdWiredSmallBannerHelper(findViewById(R.id.adLayout), size.x);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CREATE_MESSAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // Integer.MAX_VALUE stands for the page past every other page; onPostExecute
                    // clamps it down to the topic's max page, and passing true scrolls to the last
                    // row once the list is filled.
                    mTopic.setCurrentPage(Integer.MAX_VALUE);
                    loadContent(true);
                }
                break;
        }
    }

    /**
     * Shows exactly one of the two favorite buttons, depending on whether the database already
     * holds this topic.
     */
    private void configureFavButton() {
        if (DBHelper.getInstance().isFavoriteContain(mTopic)) {
            mAddToFavoriteBtn.setVisibility(View.GONE);
            mDelFromFavoriteBtn.setVisibility(View.VISIBLE);
        } else {
            mAddToFavoriteBtn.setVisibility(View.VISIBLE);
            mDelFromFavoriteBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAdView.onResume();

        // Rechecked on every resume, so a favorite change made on another screen shows up on
        // return.
        configureFavButton();
    }

    private void loadContent() {
        loadContent(false);
    }

    /**
     * If no known radio id is checked, the topic keeps whatever period it already had. Each call
     * cancels a fetch still running, clears the list and starts a new fetch for the topic's
     * current page.
     */
    private void loadContent(boolean goToLastMessage) {
        switch (mSortPeriodRG.getCheckedRadioButtonId()) {
            case R.id.btn_3hours:
                mTopic.setPeriod(ForumSortPeriod.HOURS_3);
                break;
            case R.id.btn_12hours:
                mTopic.setPeriod(ForumSortPeriod.HOURS_12);
                break;
            case R.id.btn_1day:
                mTopic.setPeriod(ForumSortPeriod.DAY_1);
                break;
            case R.id.btn_3days:
                mTopic.setPeriod(ForumSortPeriod.DAYS_3);
                break;
            case R.id.btn_7days:
                mTopic.setPeriod(ForumSortPeriod.DAYS_7);
                break;
            case R.id.btn_all:
                mTopic.setPeriod(ForumSortPeriod.ALL);
                break;
        }
        // With cancel(false) a running doInBackground is not interrupted, but AsyncTask then skips
        // onPostExecute for that task, so a stale result never reaches the list or the page label.
        if (mGetMessages != null) {
            mGetMessages.cancel(false);
        }
        mGetMessages = new GetMessages(goToLastMessage);
        mGetMessages.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_TOPIC, mTopic);
        outState.putInt(KEY_PERIOD, mSortPeriodRG.getCheckedRadioButtonId());
        // The adapter's messages are serialised here and cast back to a raw List in onCreate.
        outState.putSerializable(KEY_MESSAGES, mAdapter.getMessages());
    }

    /**
     * Puts the topic under KEY_TOPIC, the extra that onCreate requires.
     */
    public static void showActivity(Context ctx, ForumTopic forumTopic) {
        Intent topic = new Intent(ctx, ForumTopicActivity.class);
        topic.putExtra(KEY_TOPIC, forumTopic);
        ctx.startActivity(topic);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_share:
                ShareActivity.showActivity(this, mTopic.getLink());
                break;
            case R.id.btn_addFavorite:
                DBHelper.getInstance().addToFavorite(mTopic);
                mAddToFavoriteBtn.setVisibility(View.GONE);
                mDelFromFavoriteBtn.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_delFavorite:
                DBHelper.getInstance().deleteFromFavorite(mTopic);
                mAddToFavoriteBtn.setVisibility(View.VISIBLE);
                mDelFromFavoriteBtn.setVisibility(View.GONE);
                break;
            case R.id.btn_retry:
                loadContent();
                break;
            case R.id.btn_first:
                mTopic.setCurrentPage(1);
                // Buttons are updated at once from the new page, before the fetch finishes and
                // sets them again.
                setNavigationButtonStatus();
                loadContent();
                break;
            case R.id.btn_previous:
                // There is no lower bound here; this relies on setNavigationButtonStatus disabling
                // the button on page 1. The same applies to next on the last page.
                mTopic.setCurrentPage(mTopic.getCurrentPage() - 1);
                setNavigationButtonStatus();
                loadContent();
                break;
            case R.id.btn_page:
                // The go-to-page dialog opens only when the topic has more than one page.
                if (mTopic.getMaxPage() > 1) {
                    showGoToPageDialog();
                }
                break;
            case R.id.btn_next:
                mTopic.setCurrentPage(mTopic.getCurrentPage() + 1);
                setNavigationButtonStatus();
                loadContent();
                break;
            case R.id.btn_last:
                // Jumps straight to the stored max page; for example, with max page 12 the request
                // is for page 12.
                mTopic.setCurrentPage(mTopic.getMaxPage());
                setNavigationButtonStatus();
                loadContent();
                break;
            case R.id.btn_addMessage:
                // Only the topic id is passed; a RESULT_OK reply triggers the reload in
                // onActivityResult.
                CreateForumTopicMessageActivity.showActivityForResult(this, REQUEST_CREATE_MESSAGE, mTopic.getId());
                break;
        }
    }

    public void showGoToPageDialog() {
        final Dialog dialog = new Dialog(this, R.style.AppDialogTheme);
        dialog.setContentView(R.layout.dialog_forum_gotopage);
        dialog.setCancelable(true);

        TextView messageTV = (TextView) dialog.findViewById(R.id.description);
        messageTV.setTypeface(FontUtil.getArialRegular());
        // The dialog text is filled with the topic's max page so the user sees the valid range.
        messageTV.setText(getString(R.string.forum_gotopage_range, mTopic.getMaxPage()));

        Button btnClose = (Button) dialog.findViewById(R.id.btn_close);
        btnClose.setTypeface(FontUtil.getArialRegular());
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final EditText pageET = (EditText) dialog.findViewById(R.id.page);
        pageET.setTypeface(FontUtil.getArialRegular());

        Button btnGo = (Button) dialog.findViewById(R.id.btn_action);
        btnGo.setTypeface(FontUtil.getArialRegular());
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Empty, non-numeric or out-of-int-range text throws NumberFormatException;
                    // the catch below skips the load and the dialog still closes. Values are
                    // clamped: with max page 5, input 0 loads page 1, 9 loads page 5 and 3 loads
                    // page 3.
                    int page = Integer.valueOf(pageET.getText().toString());
                    if (page < 1) {
                        mTopic.setCurrentPage(1);
                    } else if (page > mTopic.getMaxPage()) {
                        mTopic.setCurrentPage(mTopic.getMaxPage());
                    } else {
                        mTopic.setCurrentPage(page);
                    }
                    // Navigation buttons are not updated here; onPostExecute refreshes them when
                    // this load finishes.
                    loadContent();
                } catch (NumberFormatException ignored) {

                }
                // Runs whether or not the input parsed.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Enables first/previous above page 1 and next/last below the max page; for example, page 1 of
     * 1 disables all four, page 2 of 3 enables all four and page 3 of 3 enables only first and
     * previous.
     */
    private void setNavigationButtonStatus() {
        int page = mTopic.getCurrentPage();
        int maxPage = mTopic.getMaxPage();

        btnFirst.setEnabled(page > 1);
        btnPrevious.setEnabled(page > 1);

        btnNext.setEnabled(page < maxPage);
        btnLast.setEnabled(page < maxPage);
    }

    protected void showLoading() {
        mProgress.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Fetches the topic's current page in the background. A failure returns false and shows an error
     * dialog; the list stays empty and the empty view offers a retry.
     */
    private class GetMessages extends AsyncTask<Void, Void, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute; it stays null when the fetch fails.
         */
        private List<ForumTopicMessage> content;
        /**
         * For WomanApiException the exception's own message is shown; the two other failure types
         * show the generic loading error string.
         */
        private String mError;
        private boolean mGoToLastMessage;

        public GetMessages(boolean goToLastMessage) {
            mGoToLastMessage = goToLastMessage;
        }

        @Override
        protected void onPreExecute() {
            // Clearing before the fetch leaves the list empty during loading, which brings up the
            // empty view beside the progress indicator.
            mAdapter.clear();
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... objects) {
            try {
                // Fetches with the topic's current page and period as set by loadContent.
                content = WomanApiUtil.getForumTopicMessages(mTopic);
            } catch (WomanNetworkException e) {
                Log.e(TAG, "WomanNetworkException", e);
                mError = getString(R.string.error_loading);
                return false;
            } catch (WomanApiException e) {
                Log.e(TAG, "WomanApiException", e);
                mError = e.getMessage();
                return false;
            } catch (PVHttpClientException e) {
                Log.e(TAG, "PVHttpClientException", e);
                mError = getString(R.string.error_loading);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (!res) {
                showError(mError);
            } else {
                // A successful but null or empty result leaves the list empty, so the empty view
                // with retry appears without an error dialog.
                if (content != null && !content.isEmpty()) {
                    mAdapter.addMessages(content);
                    mAdapter.setAdsOffset(mMessagesLV);
                }
            }
            // Runs on failure too; for example, a page of Integer.MAX_VALUE with max page 7
            // becomes 7, and the label then reads 7.
            if (mTopic.getCurrentPage() > mTopic.getMaxPage()) {
                mTopic.setCurrentPage(mTopic.getMaxPage());
            }
            btnPage.setText(String.valueOf(mTopic.getCurrentPage()));
            setNavigationButtonStatus();
            hideLoading();
            // Scrolls only when the caller asked for it, the fetch succeeded and there is at least
            // one row; getCount() - 1 is the last row in the adapter.
            if (mGoToLastMessage && res && !mAdapter.isEmpty()) {
                mMessagesLV.setSelection(mAdapter.getCount() - 1);
            }
        }
    }

    private void showError(String error) {
        DialogHelper.showErrorDialog(this, error);
    }
}
