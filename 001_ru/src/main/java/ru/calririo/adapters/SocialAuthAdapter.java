/*
 * Lists the social networks known to SocialNetworkManager as settings rows, each showing a log-in
 * or log-out label when the provider supports sign-in. Callers act on a tapped row through
 * isAuthorized, signOut and authorize, which take a position. The list is redrawn after sign-out
 * and after an authorization succeeds. A failed authorization opens a retry dialog that starts the
 * same authorization again with the same listener.
 */
package ru.calririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.calririo.R;
import ru.calririo.social.common.SocialAuthListener;
import ru.calririo.social.common.SocialNetworkConstants.SocialProvider;
import ru.calririo.social.common.SocialNetworkManager;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.DialogHelper.WomanDialogListener;
import ru.calririo.utils.UI.FontUtil;

public class SocialAuthAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Supplies the provider list, its count and each provider's sign-in state.
     */
    private SocialNetworkManager mSocialNetworkManager;

    public SocialAuthAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        mSocialNetworkManager = new SocialNetworkManager(mContext);
    }

    @Override
    public int getCount() {
        return mSocialNetworkManager.getProvidersCount();
    }

    @Override
    public SocialProvider getItem(int position) {
        // A position outside the provider range throws ArrayIndexOutOfBoundsException here, so
        // every position-based method below fails the same way.
        if (position < 0 || position >= getCount()) {
            throw new ArrayIndexOutOfBoundsException(position);
        }
        return mSocialNetworkManager.getProviders()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Fonts are set only when the row is inflated; a recycled row reuses its holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_settings_socialnetwork, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.providerText);
            holder.text.setTypeface(FontUtil.getArialRegular());
            holder.signText = (TextView) convertView.findViewById(R.id.providerSignStatus);
            holder.signText.setTypeface(FontUtil.getArialRegular());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SocialProvider provider = getItem(position);
        holder.text.setText(provider.getNameRes());
        holder.text.setCompoundDrawablesWithIntrinsicBounds(provider.getImageRes(), 0, 0, 0);

        // The label shows the manager's state at bind time, which is why sign-in changes are
        // followed by notifyDataSetChanged.
        if (provider.isAuthAvailable()) {
            holder.signText.setVisibility(View.VISIBLE);
            holder.signText.setText(mSocialNetworkManager.isAuthorized(provider) ? R.string.sm_logOut : R.string.sm_logIn);
        } else {
            holder.signText.setVisibility(View.GONE);
        }

        return convertView;
    }

    public boolean isAuthorized(int position) {
        return mSocialNetworkManager.isAuthorized(getItem(position));
    }

    public void signOut(int position) {
        mSocialNetworkManager.signOut(getItem(position));
        // Redraws so the row's label switches back to log in.
        notifyDataSetChanged();
    }

    public void authorize(int position) {
        // Each call gets its own listener tied to the provider, and the retry path reuses that
        // listener.
        mSocialNetworkManager.authorize(getItem(position), new SocialAuthListenerImpl(getItem(position)));
    }

    private class ViewHolder {
        TextView text;
        TextView signText;
    }

    /**
     * Callbacks for one authorization attempt; the provider is kept so that a retry targets the
     * same network.
     */
    private class SocialAuthListenerImpl implements SocialAuthListener {
        private SocialProvider mProvider;

        public SocialAuthListenerImpl(SocialProvider provider) {
            mProvider = provider;
        }

        @Override
        public void onAuthSucceed() {
            notifyDataSetChanged();
        }

        @Override
        public void onAuthFail(String error) {
            DialogHelper.showRetryDialog(mContext, R.string.error_cantLogin, new WomanDialogListener() {

                @Override
                public void onClose() {
                }

                @Override
                public void onAction() {
                    // Reuses this listener, so each further failure shows the dialog again until
                    // the user closes it.
                    mSocialNetworkManager.authorize(mProvider, SocialAuthListenerImpl.this);
                }
            });
        }

        /**
         * Cancelling changes nothing, so the row keeps its previous label.
         */
        @Override
        public void onAuthCancel() {
        }
    }
}
