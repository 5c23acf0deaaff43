/*
 * Shows the social networks for sharing as a checklist and tracks a ProviderStatus for each row.
 * Callers toggle rows with check, mark a provider as in progress before sharing and report the
 * outcome with setResult, and each status change redraws the list. getView turns each status into
 * one visible widget. isClickable, isSharing and getCheckedItems all read the same status array.
 */
package ru.calririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import ru.calririo.R;
import ru.calririo.social.common.SocialNetworkConstants.SocialProvider;
import ru.calririo.utils.UI.FontUtil;

public class SocialShareAdapter extends BaseAdapter {
    /**
     * Only CHECKED rows are returned by getCheckedItems, so a row moved to PROGRESS, DONE or ERROR
     * drops out of that list.
     */
    public static enum ProviderStatus {
        DEFAULT, CHECKED, PROGRESS, DONE, ERROR
    }

    private Context mContext;
    private LayoutInflater mInflater;

    private ArrayList<SocialProvider> mProviders = new ArrayList<SocialProvider>();
    /**
     * Matches mProviders index by index and is sized once in the constructor. Neither changes size
     * afterwards, so positions never shift.
     */
    private ProviderStatus[] mProvidersStatus;

    public SocialShareAdapter(Context context, SocialProvider[] socialProviders) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        Collections.addAll(mProviders, socialProviders);
        mProvidersStatus = new ProviderStatus[mProviders.size()];
        // Every row starts unchecked.
        for (int i = 0; i < mProviders.size(); i++) {
            mProvidersStatus[i] = ProviderStatus.DEFAULT;
        }
    }

    @Override
    public int getCount() {
        return mProviders.size();
    }

    @Override
    public SocialProvider getItem(int position) {
        return mProviders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private int getItemPosition(SocialProvider provider) {
        // Returns -1 for a provider that is not in the list, which makes setProviderStatus throw;
        // with duplicates, the first match is used.
        return mProviders.indexOf(provider);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.row_share, null);
            holder.provider = (TextView) convertView.findViewById(R.id.providerText);
            holder.provider.setTypeface(FontUtil.getArialRegular());
            holder.status = (CheckedTextView) convertView.findViewById(R.id.text);
            holder.status.setTypeface(FontUtil.getArialRegular());
            holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.done = (ImageView) convertView.findViewById(R.id.done);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SocialProvider provider = getItem(position);
        holder.provider.setText(provider.getNameRes());
        holder.provider.setCompoundDrawablesWithIntrinsicBounds(provider.getImageRes(), 0, 0, 0);

        // All three indicators are hidden and the check box is reset first, because a recycled row
        // may still show another row's state.
        holder.progress.setVisibility(View.GONE);
        holder.status.setVisibility(View.GONE);
        holder.done.setVisibility(View.GONE);

        holder.status.setText(null);
        holder.status.setChecked(false);

        // DEFAULT and CHECKED show the check box, unchecked or checked; ERROR shows it unchecked
        // with an error text; PROGRESS shows the spinner; DONE shows the done icon.
        switch (mProvidersStatus[position]) {
            case CHECKED:
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setChecked(true);
                break;
            case DEFAULT:
                holder.status.setVisibility(View.VISIBLE);
                break;
            case PROGRESS:
                holder.progress.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(R.string.error_share);
                break;
            case DONE:
                holder.done.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        return convertView;
    }

    public void setInProgress(SocialProvider provider) {
        setProviderStatus(provider, ProviderStatus.PROGRESS);
    }

    /**
     * Finds the row by provider, so the provider must be one of those given to the constructor.
     */
    public void setResult(SocialProvider provider, boolean success) {
        setProviderStatus(provider, success ? ProviderStatus.DONE : ProviderStatus.ERROR);
    }
    
    public void setResult(int position, boolean success) {
        setProviderStatus(position, success ? ProviderStatus.DONE : ProviderStatus.ERROR);
    }

    public void check(int position, boolean checked) {
        setProviderStatus(position, checked ? ProviderStatus.CHECKED : ProviderStatus.DEFAULT);
    }

    private void setProviderStatus(SocialProvider provider, ProviderStatus status) {
        setProviderStatus(getItemPosition(provider), status);
    }

    private void setProviderStatus(int position, ProviderStatus status) {
        // Each change redraws the whole list; a position out of range throws
        // ArrayIndexOutOfBoundsException.
        mProvidersStatus[position] = status;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView provider;
        CheckedTextView status;
        ProgressBar progress;
        ImageView done;
    }

    public boolean isChecked(int position) {
        return mProvidersStatus[position] == ProviderStatus.CHECKED;
    }

    public boolean isClickable(int position) {
        // Rows that are in progress or done report not clickable; an ERROR row is clickable again,
        // so it can be checked once more.
        return mProvidersStatus[position] != ProviderStatus.DONE && mProvidersStatus[position] != ProviderStatus.PROGRESS;
    }

    public boolean isSharing() {
        // True while any provider is still in PROGRESS; false for an empty array.
        for (int i = 0; i < mProvidersStatus.length; i++) {
            if (mProvidersStatus[i] == ProviderStatus.PROGRESS) {
                return true;
            }
        }

        return false;
    }

    public ArrayList<SocialProvider> getCheckedItems() {
        ArrayList<SocialProvider> checkedItems = new ArrayList<SocialProvider>();
        for (int i = 0; i < mProviders.size(); i++) {
            if (isChecked(i)) {
                checkedItems.add(mProviders.get(i));
            }
        }

        // Drops spare capacity from the new list before returning it.
        checkedItems.trimToSize();
        return checkedItems;
    }
}
