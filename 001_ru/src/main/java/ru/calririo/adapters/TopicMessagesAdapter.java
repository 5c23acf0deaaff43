/*
 * Binds a forum topic's messages into list rows and places inline ad views among them. Messages
 * are added with addMessages and removed with clear, and both go through notifyDataSetChanged,
 * which works out the row count from the message count and mAdsOffset. getView picks the row kind
 * from getItemViewType. A message row turns its position back into a message index and stores that
 * index as the tag on its clickable views, so the shared onClick can find the message again.
 * setAdsOffset can later widen the ad spacing from the list's visible row count, which also
 * recounts the rows.
 */
package ru.calririo.adapters;

import android.app.Activity;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.raltevio.android.RalteVioView;
import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.UserProfileDetailsActivity;
import ru.calririo.activity.forum.ComplainForumMessageActivity;
import ru.calririo.activity.forum.CreateForumTopicMessageActivity;
import ru.calririo.activity.forum.ForumTopicActivity;
import ru.calririo.entity.AdPositionUrl;
import ru.calririo.entity.AppParams;
import ru.calririo.entity.ForumTopicFirstMessage;
import ru.calririo.entity.ForumTopicMessage;
import ru.calririo.utils.DateUtils;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.ProgressImageLoadingListener;
import ru.calririo.utils.UI.UIHelper;
import ru.calririo.views.HorizontalListView;

/**
 * Shows a topic's messages with an RalteVioView row at every multiple of mAdsOffset. Position 0 is
 * always the topic's first message and never an ad. List positions are mapped back to mMessages
 * indexes by subtracting the ad rows before them.
 */
public class TopicMessagesAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Shared loader used for every row's avatar.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final LayoutInflater mInflater;
    private final Activity mContext;
    private final ArrayList<ForumTopicMessage> mMessages = new ArrayList<>();
    /**
     * Row count returned by getCount, ad rows included; it stays zero until notifyDataSetChanged
     * first runs.
     */
    private int mSize = 0;
    /**
     * Current ad spacing: each nonzero multiple of this position is an ad row. It starts at
     * mAppParamsAdsOffset and is never set below it, so it is at least 2 and the divisor
     * mAdsOffset - 1 in notifyDataSetChanged is never zero.
     */
    private int mAdsOffset;
    /**
     * Spacing read from the app parameters at construction. It is the configured banner distance
     * plus one, so a distance of 5 gives 6. It falls back to 6 when the parameters are missing or
     * the distance is not positive.
     */
    private int mAppParamsAdsOffset;
    /**
     * These values must stay between 0 and getViewTypeCount() - 1, because ListView uses them to
     * index its pools of recycled views.
     */
    public static final int VIEW_TYPE_FIRST_MESSAGE = 0;
    public static final int VIEW_TYPE_MESSAGE = 1;
    public static final int VIEW_TYPE_ADS = 2;

    public TopicMessagesAdapter(Activity act) {
        mContext = act;
        mInflater = LayoutInflater.from(mContext);

        final AppParams appParams = WomanApp.getInstance().getAppParams();
        if(appParams != null && appParams.getHorizontalBannerItemDistance() > 0) {
            mAppParamsAdsOffset = appParams.getHorizontalBannerItemDistance() + 1;
        } else {
            mAppParamsAdsOffset = 6;
        }
        mAdsOffset = mAppParamsAdsOffset;
    }

    /**
     * Appends at the end, so earlier indexes stay valid, then recounts rows; duplicates are not
     * filtered.
     */
    public void addMessages(List<ForumTopicMessage> items) {
        mMessages.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public void notifyDataSetChanged() {
        // Rows are the messages plus an ad after the first mAdsOffset messages, then after every
        // mAdsOffset - 1 messages. With 12 messages and offset 6 there are 2 ads and 14 rows, with
        // ads at positions 6 and 12. With 6 messages the last row, position 6, is an ad. Any
        // change to mMessages or mAdsOffset must pass through here to keep mSize in step.
        int adsCount = Math.max(mMessages.size() - 1, 0) / (mAdsOffset - 1);
        mSize = mMessages.size() + adsCount;
        Log.v("EE count: ", "adsCount: " + adsCount + ", mSize: " + mSize
                + ", size: " + mMessages.size());
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // With offset 6, positions 6 and 12 are ads and positions 1 to 5 and 7 to 11 are replies;
        // position 0 is checked first so it never becomes an ad.
        return position == 0 ? VIEW_TYPE_FIRST_MESSAGE : position % mAdsOffset == 0 ?
                VIEW_TYPE_ADS: VIEW_TYPE_MESSAGE;
    }

    @Override
    public ForumTopicMessage getItem(int position) {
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
            case VIEW_TYPE_FIRST_MESSAGE:
            case VIEW_TYPE_MESSAGE:
                // Both message kinds share one binder, which picks the layout from the view type.
                return getTopicMessageView(position, convertView);

            case VIEW_TYPE_ADS:
                // The position is not passed on, so every ad row shows the same inline placement.
                return getAdsView(convertView);
        }

        return null;
    }

    private View getTopicMessageView(int position, View convertView) {
        final int viewType = getItemViewType(position);
        final MessageViewHolder messageVH;
        if(convertView == null) {
            // ListView only hands back recycled views of the same view type, so a reused view
            // already has the right layout for the first message or for a reply.
            convertView = mInflater.inflate(viewType == VIEW_TYPE_FIRST_MESSAGE ?
                    R.layout.row_forum_first_message : R.layout.row_forum_message, null);
            messageVH = new MessageViewHolder();

            messageVH.title = (TextView) convertView.findViewById(R.id.title);
            messageVH.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            messageVH.name = (TextView) convertView.findViewById(R.id.name);
            messageVH.date = (TextView) convertView.findViewById(R.id.date);
            messageVH.comment = (TextView) convertView.findViewById(R.id.comment);
            messageVH.images = (HorizontalListView) convertView.findViewById(R.id.images);
            messageVH.btn_comment = (Button) convertView.findViewById(R.id.btn_comment);
            messageVH.btn_complain = (Button) convertView.findViewById(R.id.btn_complain);
            messageVH.progress = (ProgressBar) convertView.findViewById(R.id.progress);

            messageVH.name.setTypeface(FontUtil.getArialRegular());
            messageVH.date.setTypeface(FontUtil.getArialRegular());
            messageVH.comment.setTypeface(FontUtil.getArialRegular());

            messageVH.avatar.setOnClickListener(this);
            messageVH.name.setOnClickListener(this);
            messageVH.btn_comment.setOnClickListener(this);
            messageVH.btn_complain.setOnClickListener(this);

            convertView.setTag(messageVH);
        } else {
            messageVH = (MessageViewHolder) convertView.getTag();
        }

        // skip the ad rows placed before this position
        final int adsCount = (int) Math.floor((double) position / (double) mAdsOffset);
        // With offset 6, position 13 has two ad rows before it (6 and 12) and maps to index 11,
        // while position 5 maps to 5 and position 0 to 0.
        final int index = position - adsCount;
        Log.v("EE", "mAdsOffset: " + mAdsOffset + ", position: " + position + ", adsCount: " + adsCount
                + ", index: " + index + ", mSize: " + mSize
                + ", size: " + mMessages.size());

        final ForumTopicMessage message = mMessages.get(index);

        // The index tags are reset on every bind because rows are recycled, and they let the
        // single shared listener tell which message was tapped.
        messageVH.avatar.setTag(Integer.valueOf(index));
        messageVH.name.setTag(Integer.valueOf(index));
        messageVH.btn_comment.setTag(Integer.valueOf(index));
        messageVH.btn_complain.setTag(Integer.valueOf(index));

        if(viewType == VIEW_TYPE_FIRST_MESSAGE) {
            // Only the first row reads the title, and it casts, so the item at index 0 must be a
            // ForumTopicFirstMessage or this throws ClassCastException.
            messageVH.title.setText(((ForumTopicFirstMessage)message).getTitle());
        }

        SpannableStringBuilder uname = new SpannableStringBuilder();
        // A reply with a positive number gets a prefix such as "3. " before the author's name.
        if(viewType != VIEW_TYPE_FIRST_MESSAGE && message.getNumber() > 0) {
            uname.append(String.valueOf(message.getNumber())).append(". ");
        }
        uname.append(message.getUsername());
        // The name is underlined only when there is a profile link, the same condition under which
        // onClick opens the profile.
        if(!TextUtils.isEmpty(message.getUserprofileLink())) {
            uname.setSpan(new UnderlineSpan(),
                    0, uname.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // A new image adapter is set on each bind, and the strip is set to GONE otherwise so a
        // recycled row does not keep another message's pictures.
        if(message.getPics() != null && !message.getPics().isEmpty()) {
            messageVH.images.setVisibility(View.VISIBLE);
            messageVH.images.setAdapter(new MessageImagesAdapter(mContext, message.getPics()));
        } else {
            messageVH.images.setVisibility(View.GONE);
        }
        messageVH.name.setText(uname);
        messageVH.date.setText(DateUtils.formatDate(message.getCreatedAt(), DateUtils.COMMENTS_FORMAT));
        messageVH.comment.setText(UIHelper.formatTextWithQuote(mContext, message.getText()));

        // Avatar loading reports to the row's own progress bar, and avatar_default and CENTER_CROP
        // are passed to that listener.
        imageLoader.displayImage(message.getUserpicLink(),
                messageVH.avatar,
                new ProgressImageLoadingListener(messageVH.progress,
                        R.drawable.avatar_default,
                        ImageView.ScaleType.CENTER_CROP));

        return convertView;
    }

    private View getAdsView(View convertView) {
        // A recycled ad view is reused as it is. Otherwise a full-width banner is built at one
        // sixth of the screen width in height, for example 180 px on a 1080 px wide screen, with
        // the whole screen as its expanded size.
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
     * Empties the messages and recounts the rows, leaving mAdsOffset unchanged.
     */
    public void clear() {
        mMessages.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only views that getTopicMessageView tagged with a message index respond here.
        if(v.getTag() instanceof Integer) {
            final ForumTopicMessage message = mMessages.get((Integer)v.getTag());
            if(message != null) {
                switch(v.getId()) {
                    case R.id.name:
                    case R.id.avatar:
                        if(!TextUtils.isEmpty(message.getUserprofileLink())) {
                            UserProfileDetailsActivity.showActivity(mContext, message.getUserprofileLink());
                        }
                        break;

                    case R.id.btn_comment:
                        // Uses the topic screen's request code. The reply is prefilled with this message's author
                        // and text through R.string.quote_template.
                        CreateForumTopicMessageActivity.showActivityForResult(mContext, ForumTopicActivity.REQUEST_CREATE_MESSAGE, message.getTopicId(),
                                mContext.getResources().getString(R.string.quote_template,
                                        message.getUsername(), message.getText()));
                        break;

                    case R.id.btn_complain:
                        // The complaint screen gets the message id, not the list index.
                        ComplainForumMessageActivity.showActivity(mContext, message.getId());
                        break;
                }
            }
        }
    }

    private class MessageViewHolder {
        public TextView title;
        public TextView name;
        public TextView date;
        public TextView comment;
        public ImageView avatar;
        public HorizontalListView images;
        public ProgressBar progress;
        public Button btn_comment;
        public Button btn_complain;
    }

    /**
     * Returns the live list rather than a copy. Changes made through it skip notifyDataSetChanged
     * and leave mSize stale until the next call.
     */
    public ArrayList<ForumTopicMessage> getMessages() {
        return mMessages;
    }

    /**
     * Runs 100 ms later on the UI thread and takes last minus first visible position as the
     * spacing. If positions 0 to 9 are visible the result is 9, so mAdsOffset becomes max(9, 6) =
     * 9. A result of 0 changes nothing.
     */
    public void setAdsOffset(final ListView listView) {
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                final int offset = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                if(offset > 0) {
                    mAdsOffset = Math.max(offset, mAppParamsAdsOffset);
                    notifyDataSetChanged();
                }
            }
        }, 100);
    }
}
