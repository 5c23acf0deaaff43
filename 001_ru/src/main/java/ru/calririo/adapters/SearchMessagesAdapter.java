/*
 * Shows forum message search results in a list, with a banner row placed after every run of
 * messages. notifyDataSetChanged works out the row count from the stored messages and the current
 * ad spacing mAdsOffset. getItemViewType and getMessageView use the same spacing to tell ad rows
 * apart and to map a row position back to a message index. setAdsOffset can widen the spacing once
 * the list has laid out its rows, and the count is then worked out again.
 */
package ru.calririo.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import ru.raltevio.android.RalteVioView;
import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.forum.ForumMessageActivity;
import ru.calririo.entity.AdPositionUrl;
import ru.calririo.entity.AppParams;
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.MessageSearchResult;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.UIHelper;

public class SearchMessagesAdapter extends BaseAdapter {

    public static final int VIEW_TYPE_MESSAGE = 0;
    public static final int VIEW_TYPE_ADS = 1;

    private final Context mContext;
    private final LayoutInflater mInflater;

    /**
     * Holds only the messages; ad rows exist just as positions computed from mAdsOffset.
     */
    private final List<MessageSearchResult> mMessages = new ArrayList<MessageSearchResult>();

    /**
     * Row count cached by notifyDataSetChanged: the messages plus the ad rows.
     */
    private int mSize = 0;
    /**
     * Spacing from the app params: the banner item distance plus one, or 6 when the params are
     * missing or the distance is not positive. It is at least 2, so mAdsOffset - 1 is never zero.
     */
    private int mAppParamsAdsOffset;
    /**
     * Current spacing, where every mAdsOffset-th row is an ad. It starts at the params value and
     * only setAdsOffset changes it, never below that value.
     */
    private int mAdsOffset;

    public SearchMessagesAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        AppParams appParams = WomanApp.getInstance().getAppParams();
        if (appParams != null && appParams.getHorizontalBannerItemDistance() > 0) {
            mAppParamsAdsOffset = appParams.getHorizontalBannerItemDistance() + 1;
        } else {
            mAppParamsAdsOffset = 6;
        }
        mAdsOffset = mAppParamsAdsOffset;
    }

    public void addMessages(List<MessageSearchResult> items) {
        mMessages.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public void notifyDataSetChanged() {
        // One ad per mAdsOffset - 1 messages, by integer division. With offset 6 and 12 messages,
        // 12 / 5 = 2 ads and 14 rows. With 10 messages there are also 2 ads and 12 rows, so the
        // last row is an ad.
        int adsCount = (int) Math.floor(mMessages.size() / (mAdsOffset - 1));
        mSize = mMessages.size() + adsCount;
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows whose 1-based number is a multiple of the offset are ads; with offset 6 these are
        // positions 5, 11, 17 and so on.
        return (position + 1) % mAdsOffset == 0 ? VIEW_TYPE_ADS : VIEW_TYPE_MESSAGE;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        switch (getItemViewType(position)) {
            case VIEW_TYPE_MESSAGE:
                result = getMessageView(position, convertView);
                break;
            case VIEW_TYPE_ADS:
                result = getAdsView(convertView);
                break;
        }
        return result;
    }

    private View getMessageView(int position, View convertView) {
        MessageViewHolder messageVH;
        // A message row gets its fonts and click listener only when it is inflated; a recycled row
        // keeps both and is just rebound below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_search_message, null);

            messageVH = new MessageViewHolder();
            messageVH.name = (TextView) convertView.findViewById(R.id.name);
            messageVH.messagesQty = (TextView) convertView.findViewById(R.id.messagesQty);
            messageVH.text = (TextView) convertView.findViewById(R.id.text);
            messageVH.name.setTypeface(FontUtil.getArialRegular());
            messageVH.messagesQty.setTypeface(FontUtil.getArialBold());
            messageVH.text.setTypeface(FontUtil.getArialRegular());

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The message is read from the tag at click time, so a recycled row opens
                    // whatever message it was last bound to.
                    MessageSearchResult message = (MessageSearchResult) v.getTag(R.id.contentObj);
                    // A ForumTopic is built from the search result's fields and opened together
                    // with the message id.
                    ForumTopic topic = new ForumTopic();
                    topic.setId(message.getTopicId());
                    topic.setMessagesQty(message.getMessagesQty());
                    topic.setTitle(message.getTitle());
                    topic.setLink(message.getLink());
                    ForumMessageActivity.showActivity(mContext, topic, message.getId());
                }
            });

            convertView.setTag(messageVH);
        } else {
            messageVH = (MessageViewHolder) convertView.getTag();
        }

        // Subtracts the ad rows before this position: with offset 6, position 6 gives 6 - 1 = 5
        // and position 13 gives 13 - 2 = 11.
        int index = position - position / mAdsOffset;
        MessageSearchResult message = mMessages.get(index);

        // The click listener reads the message from this tag; getItem returns null, so the row's
        // message is kept here instead.
        convertView.setTag(R.id.contentObj, message);

        messageVH.name.setText(message.getTitle());
        messageVH.messagesQty.setText(String.valueOf(message.getMessagesQty()));
        messageVH.text.setText(message.getText());
        return convertView;
    }

    private View getAdsView(View convertView) {
        // Any view that is not already a banner is replaced, so a recycled message row is never
        // shown as an ad.
        if (!(convertView instanceof RalteVioView)) {

            WomanApp womanApp = WomanApp.getInstance();
            Point screenSize = UIHelper.getScreenSize(womanApp);
            // The banner is as wide as the screen and one sixth of that in height, so a 1080 px
            // wide screen gives 180 px; its expanded size is the full screen.
            RalteVioView awView = new RalteVioView(mContext, AdPositionUrl.INLINE.getPositionUrl(), screenSize.x, screenSize.x / 6, false);
            awView.setExpandedSize(screenSize.x, screenSize.y);
            convertView = awView;
        }
        return convertView;
    }

    public void clear() {
        mMessages.clear();
        notifyDataSetChanged();

    }

    private class MessageViewHolder {
        public TextView name;
        public TextView messagesQty;
        public TextView text;
    }

    public void setAdsOffset(final PullToRefreshListView listView) {
        // The width of the visible range is read 100 ms later, from the list's message queue, not
        // at call time.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The visible span, last minus first visible position; a span of zero or less, as
                // before any rows are shown, leaves the spacing unchanged.
                int offset = listView.getRefreshableView().getLastVisiblePosition() - listView.getRefreshableView().getFirstVisiblePosition();
                if (offset > 0) {
                    // Never below the params spacing, so ads are at least as far apart as the
                    // number of rows that fit on screen.
                    mAdsOffset = Math.max(offset, mAppParamsAdsOffset);
                    notifyDataSetChanged();
                }
            }
        }, 100);

    }
}
