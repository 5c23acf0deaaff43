/*
 * Binds forum topic titles and message counts into list rows, with inline ad rows between them
 * when ads are enabled. Topics are added with addTopics and removed with clear, and each change
 * recounts the rows in notifyDataSetChanged from the topic count and mAdsOffset. getView chooses a
 * topic row or an ad row by position. A topic row maps its position back to a topic index, and
 * tapping it opens that topic. setAdsOffset can widen the spacing once the list has visible rows.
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
import ru.calririo.activity.forum.ForumTopicActivity;
import ru.calririo.entity.AdPositionUrl;
import ru.calririo.entity.AppParams;
import ru.calririo.entity.ForumTopic;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.UIHelper;

/**
 * When mShowAds is set, every mAdsOffset-th row is an RalteVioView. Ads sit at positions
 * mAdsOffset-1, 2*mAdsOffset-1 and so on, so each block holds mAdsOffset-1 topics.
 */
public class TopicsAdapter extends BaseAdapter {
    private final List<ForumTopic> mTopics = new ArrayList<>();
    private final LayoutInflater mInflater;
    private final Context mContext;
    private int mSize = 0;
    /**
     * Fixed at construction, so getViewTypeCount always returns the same value for this adapter,
     * as ListView requires.
     */
    private final boolean mShowAds;
    private int mAppParamsAdsOffset;
    /**
     * Starts at mAppParamsAdsOffset and is never set below it, so it is at least 2 and mAdsOffset
     * - 1 is never zero.
     */
    private int mAdsOffset;
    public static final int VIEW_TYPE_TOPIC = 0;
    public static final int VIEW_TYPE_ADS = 1;

    public TopicsAdapter(Context ctx, boolean showAds) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        mShowAds = showAds;

        final AppParams appParams = WomanApp.getInstance().getAppParams();
        if(appParams != null && appParams.getHorizontalBannerItemDistance() > 0) {
            mAppParamsAdsOffset = appParams.getHorizontalBannerItemDistance() + 1;
        } else {
            mAppParamsAdsOffset = 6;
        }
        mAdsOffset = mAppParamsAdsOffset;
    }

    public void addTopics(List<ForumTopic> items) {
        mTopics.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public void notifyDataSetChanged() {
        int size = mTopics.size();
        if(mShowAds) {
            // Integer division already floors the result. With offset 6, each full group of five
            // topics adds one ad, so 10 topics give 2 ads and 12 rows, with ads at positions 5 and
            // 11.
            size += (int) Math.floor(mTopics.size() / (mAdsOffset - 1));
        }
        mSize = size;
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return mShowAds ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Ads take the last slot of each block of mAdsOffset rows, so with offset 6 they fall at
        // positions 5, 11 and 17.
        return mShowAds && (position + 1) % mAdsOffset == 0 ? VIEW_TYPE_ADS : VIEW_TYPE_TOPIC;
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
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_TOPIC:
                return getTopicView(position, convertView);

            case VIEW_TYPE_ADS:
                return getAdsView(position, convertView);
        }

        return null;
    }

    private View getTopicView(int position, View convertView) {
        final TopicsViewHolder topicVH;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_topic, null);
            topicVH = new TopicsViewHolder();

            topicVH.name = (TextView) convertView.findViewById(R.id.name);
            topicVH.messagesQty = (TextView) convertView.findViewById(R.id.messagesQty);

            topicVH.name.setTypeface(FontUtil.getArialRegular());
            topicVH.messagesQty.setTypeface(FontUtil.getArialBold());

            // The listener is attached once per inflated view and reads the topic from the
            // contentObj tag. Each bind overwrites that tag, so a recycled row opens its current
            // topic.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ForumTopicActivity.showActivity(mContext, (ForumTopic)v.getTag(R.id.contentObj));
                }
            });

            convertView.setTag(topicVH);
        } else {
            topicVH = (TopicsViewHolder) convertView.getTag();
        }

        // skip the ad rows placed before this position
        final int index = !mShowAds ? position : position - position / mAdsOffset;
        final ForumTopic topic = mTopics.get(index);

        convertView.setTag(R.id.contentObj, topic);

        topicVH.name.setText(topic.getTitle());
        topicVH.messagesQty.setText(String.valueOf(topic.getMessagesQty()));

        return convertView;
    }

    /**
     * The position is unused, so every ad row shows the same inline placement, built or reused the
     * same way as in TopicMessagesAdapter.
     */
    private View getAdsView(int position, View convertView) {
        if(!(convertView instanceof RalteVioView)) {
            final WomanApp womanApp = WomanApp.getInstance();
            final Point screenSize = UIHelper.getScreenSize(womanApp);
            RalteVioView awView = new RalteVioView(mContext, AdPositionUrl.INLINE.getPositionUrl(),
                    screenSize.x, screenSize.x / 6, false);
            awView.setExpandedSize(screenSize.x, screenSize.y);

            convertView = awView;
        }

        return convertView;
    }

    /**
     * Empties the topics and recounts the rows, leaving mAdsOffset unchanged.
     */
    public void clear() {
        mTopics.clear();
        notifyDataSetChanged();
    }

    private class TopicsViewHolder {
        public TextView name;
        public TextView messagesQty;
    }

    /**
     * Runs 100 ms later and measures the inner ListView of the pull-to-refresh wrapper. If
     * positions 0 to 9 are visible the offset is 9 and mAdsOffset becomes max(9, 6) = 9. The row
     * count is recomputed even when mShowAds is false, and it then stays the topic count.
     */
    public void setAdsOffset(final PullToRefreshListView listView) {
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int offset = listView.getRefreshableView().getLastVisiblePosition() -
                        listView.getRefreshableView().getFirstVisiblePosition();
                if(offset > 0) {
                    mAdsOffset = Math.max(offset, mAppParamsAdsOffset);
                    notifyDataSetChanged();
                }
            }
        }, 100);
    }
}
