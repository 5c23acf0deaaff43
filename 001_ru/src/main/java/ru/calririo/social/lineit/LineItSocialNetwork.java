/*
 * Shares a message and link by opening a text-message URI in an activity rather than calling a web
 * API. It uses the line scheme when the client package is installed and the web URL otherwise. No
 * authorization URL or share parameters are produced and no cookies are cleared. publishMessage is
 * therefore the only working path, and it reports true once the activity is started.
 */
package ru.calririo.social.lineit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.util.Collections;
import java.util.List;

import ru.calririo.social.common.BaseSocialNetwork;
import ru.calririo.social.common.SocialNetworkConstants;

public class LineItSocialNetwork extends BaseSocialNetwork {

	protected static final String TAG = LineItSocialNetwork.class.getSimpleName();
	private static final String SHARE_URL_APP = "line://msg/text/?";
	private static final String SHARE_URL = "http://line.me/R/msg/text/?";

	private final Context mContext;

    public LineItSocialNetwork(Context context, SharedPreferences prefs) {
        super(context, SocialNetworkConstants.SocialProvider.FACEBOOK, new LineItAccessToken(), prefs);
		mContext = context;
    }

	@Override
	protected List<NameValuePair> getShareParams(String message, String url) {
		return Collections.emptyList();
	}

	@Override
	protected String getAuthorizationUrl() {
		return null;
	}

	@Override
	public boolean publishMessage(String message, String url) {
		if (url == null) {
			throw new IllegalArgumentException("url is null");
		}
		StringBuilder builder = new StringBuilder();
		builder.append(isLineItClientInstalled() ? SHARE_URL_APP : SHARE_URL);
		// A null or empty message is skipped, leaving just the url after the prefix.
		if (!TextUtils.isEmpty(message)){
			builder.append(message);
		}
		builder.append(url);
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()));
		// If no activity handles the URI, startActivity throws ActivityNotFoundException instead
		// of this method returning false.
		mContext.startActivity(intent);
		return true;
	}

	@Override
	protected void clearCookies() {
	}

    private boolean isLineItClientInstalled() {
        try {
            // getPackageInfo throws for an absent package rather than returning null, so false
            // comes from the catch.
            final PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo("jp.naver.line.android", PackageManager.GET_ACTIVITIES);
            return packageInfo != null;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
