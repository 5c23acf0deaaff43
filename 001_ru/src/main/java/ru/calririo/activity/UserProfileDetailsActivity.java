/*
 * Shows a user profile page in the inherited web view. The page link comes in as an intent extra
 * and is loaded with the app's web view headers.
 */
package ru.calririo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.calririo.utils.NetworkUtil;

public class UserProfileDetailsActivity extends BaseWebViewActivity {

    public static final String KEY_USER_PROFILE_LINK = "link";
    private String mUserProfileLink;

    public static void showActivity(Context ctx, String link) {
        Intent profileIntent = new Intent(ctx, UserProfileDetailsActivity.class);
        profileIntent.putExtra(KEY_USER_PROFILE_LINK, link);
        ctx.startActivity(profileIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().getExtras() != null) {
           // The link is read before super.onCreate, so the field is already set while the base
           // class setup runs. Without extras it stays null.
           mUserProfileLink = getIntent().getStringExtra(KEY_USER_PROFILE_LINK);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void loadContent() {
        mWebView.loadUrl(mUserProfileLink, NetworkUtil.getWomanWebViewHeaders());
    }
}
