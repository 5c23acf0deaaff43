/*
 * Shares one link, passed under KEY_SHARE_LINK, to several social networks at once. The list shows
 * the providers from SocialNetworkManager. Tapping a row unchecks it, checks it if the provider is
 * already authorized, or starts authorization, and SocialAuthListenerImpl then checks or unchecks
 * the row depending on the outcome. The share button runs ShareTask, which marks each checked
 * provider as in progress, publishes to them one by one in the background and reports each result
 * to the adapter as it arrives. Leaving while the adapter reports sharing in progress asks for
 * confirmation first.
 */
package ru.calririo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.calririo.R;
import ru.calririo.adapters.SocialShareAdapter;
import ru.calririo.social.common.SocialAuthListener;
import ru.calririo.social.common.SocialNetworkConstants;
import ru.calririo.social.common.SocialNetworkManager;
import ru.calririo.utils.UI.DialogHelper;

public class ShareActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String KEY_SHARE_LINK = "link";

    private String mUrl;
    private SocialNetworkManager mSocialNetworkManager;
    private SocialShareAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        if (getIntent().getExtras() != null) {
            mUrl = getIntent().getStringExtra(KEY_SHARE_LINK);
        }

        // Without a link the activity fails at creation instead of showing a screen with nothing
        // to share.
        if (mUrl == null) {
            throw new IllegalArgumentException("url not passed");
        }

        ListView socialLV = (ListView) findViewById(R.id.socialNetworks);
        mSocialNetworkManager = new SocialNetworkManager(this);
        mAdapter = new SocialShareAdapter(this, mSocialNetworkManager.getProviders());
        socialLV.setAdapter(mAdapter);
        socialLV.setOnItemClickListener(this);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back is routed through exit, so it gets the same in-progress confirmation as the back
        // button.
        exit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                exit();
                break;

            case R.id.btn_share:
                share();
                break;
        }
    }

    private void exit() {
        // In the confirmation dialog, closing keeps the user on the screen and the action button
        // finishes it.
        if (!mAdapter.isSharing()) {
            finish();
        } else {
            DialogHelper.showErrorDialog(this, getString(R.string.share_exitInProgress), new DialogHelper.WomanDialogListener() {

                @Override
                public void onClose() {

                }

                @Override
                public void onAction() {
                    finish();
                }
            });
        }
    }

    private void share() {
        // Takes a snapshot of the checked providers at the time of the tap; an empty selection
        // shows an error and starts no task.
        final ArrayList<SocialNetworkConstants.SocialProvider> checkedProviders = mAdapter.getCheckedItems();

        if (checkedProviders.isEmpty()) {
            DialogHelper.showErrorDialog(this, getString(R.string.share_socialNetworks_notSelected));
        } else {
            new ShareTask(this, checkedProviders).execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows the adapter reports as not clickable ignore taps.
        if (mAdapter.isClickable(position)) {
            if (mAdapter.isChecked(position)) {
                mAdapter.check(position, false);
            } else {
                SocialNetworkConstants.SocialProvider provider = mAdapter.getItem(position);
                if (mSocialNetworkManager.isAuthorized(provider)) {
                    mAdapter.check(position, true);
                } else {
                    // The row position is captured in the listener, so the asynchronous auth
                    // result updates the right row.
                    mSocialNetworkManager.authorize(provider, new SocialAuthListenerImpl(position));
                }
            }
        }
    }

    public static void showActivity(Context ctx, String url) {
        Intent share = new Intent(ctx, ShareActivity.class);
        share.putExtra(KEY_SHARE_LINK, url);

        ctx.startActivity(share);
    }

    private class ShareTask extends AsyncTask<Void, ShareResult, Void> {

        private ArrayList<SocialNetworkConstants.SocialProvider> mCheckedProviders;

        public ShareTask(Context context, ArrayList<SocialNetworkConstants.SocialProvider> checkedProviders) {
            mCheckedProviders = checkedProviders;

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background loop, so every selected row shows in
            // progress before any publishing starts.
            for (SocialNetworkConstants.SocialProvider socialProvider : mCheckedProviders) {
                mAdapter.setInProgress(socialProvider);
            }
        }

        @Override
        protected void onProgressUpdate(ShareResult... values) {
            mAdapter.setResult(values[0].provider, values[0].result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (SocialNetworkConstants.SocialProvider socialProvider : mCheckedProviders) {
                // Providers are published one after another; a false result does not stop the loop
                // for the remaining ones.
                boolean res = mSocialNetworkManager.publishMessage(socialProvider, mUrl, null);
                // Each publishProgress call delivers one ShareResult to onProgressUpdate on the
                // main thread, which is why only values[0] is read there.
                publishProgress(new ShareResult(socialProvider, res));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {

        }
    }

    /**
     * Pairs a provider with whether publishing to it succeeded.
     */
    private class ShareResult {

        public final SocialNetworkConstants.SocialProvider provider;
        public final boolean result;

        public ShareResult(SocialNetworkConstants.SocialProvider network, boolean res) {
            provider = network;
            result = res;
        }

    }

    /**
     * One instance is created per authorization attempt and is tied to the list position it was
     * started from.
     */
    private class SocialAuthListenerImpl implements SocialAuthListener {

        private int mPosition;

        public SocialAuthListenerImpl(int position) {
            mPosition = position;
        }

        @Override
        public void onAuthSucceed() {
            mAdapter.check(mPosition, true);
        }

        @Override
        public void onAuthFail(String error) {
            // Retry checks the row if the provider became authorized in the meantime, and
            // otherwise authorizes again with this same listener; closing the dialog unchecks the
            // row.
            DialogHelper.showRetryDialog(ShareActivity.this, getString(R.string.error_cantLogin), new DialogHelper.WomanDialogListener() {

                @Override
                public void onClose() {
                    mAdapter.check(mPosition, false);
                }

                @Override
                public void onAction() {
                    SocialNetworkConstants.SocialProvider provider = mAdapter.getItem(mPosition);
                    if (mSocialNetworkManager.isAuthorized(provider)) {
                        mAdapter.check(mPosition, true);
                    } else {
                        mSocialNetworkManager.authorize(provider, SocialAuthListenerImpl.this);
                    }
                }
            });
        }

        @Override
        public void onAuthCancel() {
            mAdapter.check(mPosition, false);
        }
    }
}
