/*
 * Shows a list of article comments with an inline ad banner on every mAdsOffset-th row, so list
 * rows and comment indexes differ. notifyDataSetChanged recomputes the row count from the comment
 * count and the current spacing, getItemViewType picks ad or comment rows from the same spacing,
 * and getCommentView maps a row back to a comment index. Each clickable view in a comment row
 * carries that comment index as its tag, which onClick uses to open the author's profile, a
 * complaint screen or a reply screen prefilled with a quote. setAdsOffset can widen the spacing
 * once the list has laid out.
 */
package ru.calririo.adapters;

import android.app.Activity;
import android.graphics.Point;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import ru.raltevio.android.RalteVioView;
import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.UserProfileDetailsActivity;
import ru.calririo.activity.article.ArticleCommentsActivity;
import ru.calririo.activity.article.ComplainArticleCommentActivity;
import ru.calririo.activity.article.CreateArticleCommentActivity;
import ru.calririo.entity.AdPositionUrl;
import ru.calririo.entity.AppParams;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleComment;
import ru.calririo.utils.DateUtils;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.ProgressImageLoadingListener;
import ru.calririo.utils.UI.UIHelper;

public class ArticleCommentsAdapter extends BaseAdapter implements
		View.OnClickListener {

	private final ImageLoader imageLoader;
	private final Activity mContext;
	private final LayoutInflater mInflater;
	private final List<ArticleComment> mComments;
	private final Article mArticle;
	/**
	 * Cached row count (comments plus ad rows); it changes only in notifyDataSetChanged, so any
	 * change to mComments must be followed by that call.
	 */
	private int mSize;
	public static final int VIEW_TYPE_COMMENT = 0;
	public static final int VIEW_TYPE_ADS = 1;

	/**
	 * Lowest allowed spacing, at least 2 in every branch, which keeps the divisor mAdsOffset - 1
	 * in notifyDataSetChanged above zero.
	 */
	private int mAppParamsAdsOffset;
	/**
	 * Ad period: a row is an ad when (position + 1) is a multiple of this value, so mAdsOffset - 1
	 * comments sit between banners.
	 */
	private int mAdsOffset;

	public ArticleCommentsAdapter(Activity act, Article article) {
		imageLoader = ImageLoader.getInstance();
		mComments = new ArrayList<ArticleComment>();
		mSize = 0;
		mContext = act;
		mInflater = LayoutInflater.from(mContext);
		mArticle = article;

		AppParams appParams = WomanApp.getInstance().getAppParams();
		if (appParams != null
				&& appParams.getHorizontalBannerItemDistance() > 0) {
			// A server distance of 5 gives 6, i.e. five comments and then one banner.
			mAppParamsAdsOffset = appParams.getHorizontalBannerItemDistance() + 1;
		} else {
			mAppParamsAdsOffset = 6;
		}
		mAdsOffset = mAppParamsAdsOffset;
	}

	/**
	 * Appends to the end and refreshes the row count; comments already shown keep their indexes.
	 */
	public void addArticleComments(List<ArticleComment> comments) {
		mComments.addAll(comments);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mSize;
	}

	@Override
	public void notifyDataSetChanged() {
		// Integer division, so Math.floor changes nothing. With 12 comments and spacing 6: 12 / 5
		// = 2 ads, 14 rows, ads at rows 5 and 11.
		int adsCount = (int) Math.floor(mComments.size() / (mAdsOffset - 1));
		mSize = mComments.size() + adsCount;
		super.notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// With spacing 6, rows 5, 11, 17 and so on are ads.
		return (position + 1) % mAdsOffset == 0 ? VIEW_TYPE_ADS
				: VIEW_TYPE_COMMENT;
	}

	@Override
	public ArticleComment getItem(int position) {
		// Takes an index into mComments, not a list row; getCommentView converts the row before
		// calling this.
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);

		View view = null;
		switch (viewType) {
		case VIEW_TYPE_COMMENT:
			view = getCommentView(position, convertView);
			break;
		case VIEW_TYPE_ADS:
			view = getAdsView(convertView);
			break;
		}
		return view;
	}

	private View getCommentView(int position, View convertView) {
		ArticleCommentViewHolder articleCommentVH;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_article_comment, null);
			articleCommentVH = new ArticleCommentViewHolder();
			articleCommentVH.avatar = (ImageView) convertView
					.findViewById(R.id.avatar);
			articleCommentVH.name = (TextView) convertView
					.findViewById(R.id.name);
			articleCommentVH.date = (TextView) convertView
					.findViewById(R.id.date);
			articleCommentVH.comment = (TextView) convertView
					.findViewById(R.id.comment);
			articleCommentVH.btn_comment = (Button) convertView
					.findViewById(R.id.btn_comment);
			articleCommentVH.btn_complain = (Button) convertView
					.findViewById(R.id.btn_complain);
			articleCommentVH.progress = (ProgressBar) convertView
					.findViewById(R.id.progress);
			articleCommentVH.name.setTypeface(FontUtil.getArialRegular());
			articleCommentVH.date.setTypeface(FontUtil.getArialRegular());
			articleCommentVH.comment.setTypeface(FontUtil.getArialRegular());

			articleCommentVH.avatar.setOnClickListener(this);
			articleCommentVH.name.setOnClickListener(this);
			articleCommentVH.btn_comment.setOnClickListener(this);
			articleCommentVH.btn_complain.setOnClickListener(this);

			convertView.setTag(articleCommentVH);
		} else {
			articleCommentVH = (ArticleCommentViewHolder) convertView.getTag();
		}

		// Subtracts the number of ad rows above this one. With spacing 6, row 6 maps to comment 5
		// and row 13 to comment 11.
		int index = position - (position / mAdsOffset);
		ArticleComment artComm = getItem(index);
		// The comment index is stored on every clickable view so the shared onClick can find the
		// comment even after the row view has been reused.
		articleCommentVH.avatar.setTag(index);
		articleCommentVH.name.setTag(index);
		articleCommentVH.btn_comment.setTag(index);
		articleCommentVH.btn_complain.setTag(index);

		// Builds a label such as "3. user"; the whole label is underlined only when a profile link
		// exists, matching the clicks that open a profile.
		SpannableStringBuilder uname = new SpannableStringBuilder(
				String.valueOf(artComm.getNumber()));
		uname.append(". ").append(artComm.getUsername());
		if (!TextUtils.isEmpty(artComm.getUserprofileLink()))
			uname.setSpan(new UnderlineSpan(), 0, uname.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		articleCommentVH.name.setText(uname);
		articleCommentVH.date.setText(DateUtils.formatDate(
				artComm.getCreatedAt(), DateUtils.COMMENTS_FORMAT));
		articleCommentVH.comment.setText(UIHelper.formatTextWithQuote(mContext,
				artComm.getText()));

		// ProgressImageLoadingListener gets the row's progress bar and the default avatar
		// drawable, with center-crop scaling.
		imageLoader.displayImage(artComm.getUserpic(), articleCommentVH.avatar,
				new ProgressImageLoadingListener(articleCommentVH.progress,
						R.drawable.avatar_default, ImageView.ScaleType.CENTER_CROP));

		return convertView;
	}

	private View getAdsView(View convertView) {
		// A recycled view is reused only if it is already a banner; otherwise a new banner view is
		// built.
		if (!(convertView instanceof RalteVioView)) {
			WomanApp womanApp = WomanApp.getInstance();
			final Point screenSize = UIHelper.getScreenSize(womanApp);
			// The banner spans the screen width and is one sixth as tall, e.g. 1080 by 180 pixels;
			// its expanded size is the full screen.
			RalteVioView awView = new RalteVioView(mContext, AdPositionUrl.INLINE.getPositionUrl(),
					screenSize.x, screenSize.x / 6, false);
			awView.setExpandedSize(screenSize.x, screenSize.y);
			convertView = awView;
		}
		return convertView;
	}

	public void clear() {
		mComments.clear();
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof Integer) {
			int position = (Integer) v.getTag();
			// The tag is the comment index set in getCommentView, not the list row, so mComments
			// can be read directly.
			ArticleComment artComm = mComments.get(position);
			if (artComm != null)
				switch (v.getId()) {
				case R.id.name:
				case R.id.avatar:
					if (!TextUtils.isEmpty(artComm.getUserprofileLink()))
						UserProfileDetailsActivity.showActivity(mContext,
								artComm.getUserprofileLink());
					break;
				case R.id.btn_complain:
					ComplainArticleCommentActivity.showActivity(mContext,
							artComm.getId());
					break;
				case R.id.btn_comment:
					// Opens the reply screen for a result, passing the article id and type plus a
					// quote built from this comment's author and text.
					CreateArticleCommentActivity.showActivityForResult(mContext,
							ArticleCommentsActivity.REQUEST_CREATE_COMMENT, mArticle.getId(), mArticle.getEntityType(), mContext.getResources()
							.getString(R.string.quote_template, artComm.getUsername(), artComm.getText()));
					break;
				}
		}
	}

	private class ArticleCommentViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView date;
		public TextView comment;
		public Button btn_comment;
		public Button btn_complain;
		public ProgressBar progress;
	}

	/**
	 * Counts comments only, so a list with no comments reports empty even though ad rows are never
	 * built without comments anyway.
	 */
	public boolean isEmpty() {
		return mComments.isEmpty();
	}

	public ArrayList<ArticleComment> getComments() {
		// The cast holds because mComments is created as an ArrayList; the caller gets the
		// adapter's own list, not a copy.
		return (ArrayList<ArticleComment>) mComments;
	}

	/** Sets the number of items between banners. */
	public void setAdsOffset(final PullToRefreshListView listView) {
		// Delayed by 100 ms so the list has laid out and its visible range is meaningful.
		listView.postDelayed(new Runnable() {

			@Override
			public void run() {
				int offset = listView.getRefreshableView()
						.getLastVisiblePosition()
						- listView.getRefreshableView()
								.getFirstVisiblePosition();
				if (offset > 0) {
					// The spacing never drops below the configured one. With rows 0 to 8 visible,
					// 8 - 0 = 8 beats the default 6, so an ad appears every eighth row.
					mAdsOffset = Math.max(offset, mAppParamsAdsOffset);
					notifyDataSetChanged();
				}
			}
		}, 100);
	}
}
