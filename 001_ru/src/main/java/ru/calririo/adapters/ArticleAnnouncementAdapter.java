/*
 * Feeds a rubric list: an optional swipeable announcement pager in row 0, then article rows with
 * inline ad banners spaced through them. addArticles, addAnnouncements and clear each end in the
 * overridden notifyDataSetChanged, which recounts rows through getListItemsCount for getCount.
 * getItemViewType picks the row kind from the position, getView hands each kind to its own
 * builder, and getArticleView reverses the layout to find the article index. mAdsOffset comes from
 * the app parameters and may be widened by setAdsOffset. A banner that finds no data turns ads off
 * adapter-wide, and the list is recounted without them.
 */
package ru.calririo.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import ru.calririo.activity.article.ArticleDetailsActivity;
import ru.calririo.entity.AdPositionUrl;
import ru.calririo.entity.AppParams;
import ru.calririo.entity.Article;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.ProgressImageLoadingListener;
import ru.calririo.utils.UI.UIHelper;
import ru.calririo.views.HorizontalPager;
import ru.calririo.views.PageControl;

public class ArticleAnnouncementAdapter extends BaseAdapter {
  public static final int VIEW_TYPE_ANNOUNCEMENT = 0;
  public static final int VIEW_TYPE_ARTICLE = 1;
  public static final int VIEW_TYPE_ADS = 2;

  private final ImageLoader imageLoader = ImageLoader.getInstance();

  private List<Article> mArticles = new ArrayList<Article>();
  private List<Article> mAnnouncements = new ArrayList<Article>();
  private final Context mContext;
  private final LayoutInflater mInflater;

  private int mSize = 0;
  /**
   * Rows per ad cycle, counted from row 0. It is at least 2, which keeps mAdsOffset - 1 a non-zero
   * divisor.
   */
  private int mAdsOffset;
  private int mAppParamsAdsOffset;

  private boolean isWithAdsBanner = true;

  public ArticleAnnouncementAdapter(final Context ctx) {
    mContext = ctx;
    mInflater = LayoutInflater.from(mContext);

    final AppParams appParams = WomanApp.getInstance().getAppParams();
    // A configured distance of N articles between banners gives a cycle of N + 1 rows; otherwise
    // the cycle is 6.
    if (appParams != null && appParams.getHorizontalBannerItemDistance() > 0) {
      mAppParamsAdsOffset = appParams.getHorizontalBannerItemDistance() + 1;
    } else {
      mAppParamsAdsOffset = 6;
    }
    mAdsOffset = mAppParamsAdsOffset;
  }

  public void addArticles(final ArrayList<Article> items) {
    mArticles.addAll(items);
    notifyDataSetChanged();
  }

  public void addAnnouncements(final ArrayList<Article> items) {
    mAnnouncements.addAll(items);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mSize;
  }

  @Override
  public void notifyDataSetChanged() {
    // getCount reads this cached value, so the count changes only when this method runs.
    mSize = getListItemsCount();
    super.notifyDataSetChanged();
  }


  private int getListItemsCount() {
    int c = 0;
    // Row 0: the announcement pager, or else a banner in front of the articles while ads are on.
    if ( !mAnnouncements.isEmpty() || (isWithAdsBanner && !mArticles.isEmpty()) ) {
      c++;
    }
    if ( !mArticles.isEmpty() ) {
      c += mArticles.size();
    }
    if ( isWithAdsBanner ) {
      // An ad after the first mAdsOffset rows, then after every mAdsOffset - 1 rows. An
      // announcement plus 10 articles gives 11 rows; with offset 6 that adds 2 ads, 13 in all.
      c = c + Math.max(c - 1, 0) / (mAdsOffset - 1);
    }
    return c;
  }

  @Override
  public int getViewTypeCount() {
    return 3;
  }

  @Override
  public int getItemViewType(final int position) {
    // Row 0 is the pager when there are announcements. Otherwise, with ads on, row 0 is a banner,
    // because 0 % mAdsOffset is 0. Later banners fall on multiples of the offset: 6, 12 and so on
    // with offset 6.
    return position == 0 && !mAnnouncements.isEmpty() ? VIEW_TYPE_ANNOUNCEMENT :
        (isWithAdsBanner && position % mAdsOffset == 0 ? VIEW_TYPE_ADS : VIEW_TYPE_ARTICLE);
  }

  @Override
  public Object getItem(final int position) {
    return null;
  }

  @Override
  public long getItemId(final int position) {
    return position;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {

    View res = null;
    final int viewType = getItemViewType(position);
    switch (viewType) {
      case VIEW_TYPE_ANNOUNCEMENT:
        res = getAnnouncementView(convertView);
        break;
      case VIEW_TYPE_ARTICLE:
        res = getArticleView(position, convertView);
        break;
      case VIEW_TYPE_ADS:
        res = getAdsView(convertView);
        break;
    }

    return res;
  }

  private View getArticleView(final int position, final View convertView) {

    final ArticleViewHolder articlesVH;
    View articleView = convertView;
    if (articleView == null) {
      // Rows are inflated without a parent. The click listener reads the keyed tag, which each
      // bind rewrites, so a recycled row opens the article it now shows.
      articleView = mInflater.inflate(R.layout.row_rubric_announcement_article, null);

      articlesVH = new ArticleViewHolder();
      articlesVH.preview = (ImageView)articleView.findViewById(R.id.preview);
      articlesVH.name = (TextView)articleView.findViewById(R.id.name);
        articlesVH.progress = (ProgressBar)articleView.findViewById(R.id.progress);

      articlesVH.name.setTypeface(FontUtil.getArialBold());

      articleView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          ArticleDetailsActivity.showActivity(mContext, (Article) v.getTag(R.id.contentObj));
        }
      });

      articleView.setTag(articlesVH);
    } else {
      articlesVH = (ArticleViewHolder) articleView.getTag();
    }

    // Row to article index: drop row 0 (the announcement, or else a banner while ads are on), then
    // every later ad at or above this position. With offset 6, position 7 maps to 7 - 1 - 1 = 5.
    int c = position;

    // With announcements and ads off, the pager still takes row 0, so one row is dropped in that
    // case too. With neither, articles start at row 0.
    if ( !mAnnouncements.isEmpty() || isWithAdsBanner ) {
      c--;
    }

    if (isWithAdsBanner) {
      // position / mAdsOffset counts the banners at 6, 12 and so on (offset 6) up to this row. Row
      // 0 was already taken off above.
      c = (int) (c - Math.floor(position / mAdsOffset));
    }

    final Article article = mArticles.get(c);

    articleView.setTag(R.id.contentObj, article);

    articlesVH.name.setText(article.getName());

    imageLoader.displayImage(article.getPreview(), articlesVH.preview,
        new ProgressImageLoadingListener(
            articlesVH.progress,
            R.drawable.no_pic,
            ImageView.ScaleType.CENTER_CROP)
    );

    return articleView;
  }

  private View getAnnouncementView(final View convertView) {

    View view;

    // A recycled announcement view is returned as it is while the announcements its pages show,
    // kept in its tag, are still the current ones. After a refresh it is built again.
    if ( convertView == null || convertView instanceof RalteVioView
        || !mAnnouncements.equals(convertView.getTag()) ) {

      view = mInflater.inflate(R.layout.row_rubric_announcement, null);
      // Stored as a copy, so later additions to mAnnouncements make the tag differ, and the next
      // bind rebuilds the pager.
      view.setTag(new ArrayList<Article>(mAnnouncements));

      final PageControl pageControl = (PageControl) view.findViewById(R.id.indicator);
      final HorizontalPager pager = (HorizontalPager) view.findViewById(R.id.pager);

      int announcementCnt = mAnnouncements.size();
      // With several announcements, a copy of the last page goes first and a copy of the first
      // page goes last. Swiping past either end then lands on a copy, which the listener below
      // swaps for the real page. For example, 3 announcements give the pages last, 0, 1, 2, first.
      if (announcementCnt > 1) {
        pager.addView(getAnnouncementItemView(announcementCnt - 1));
      }
      for (int i = 0; i < mAnnouncements.size(); i++) {
        pager.addView(getAnnouncementItemView(i));
      }
      if (announcementCnt > 1) {
        pager.addView(getAnnouncementItemView(0));
      }
      // Screen 1 is the first real announcement, just past the leading copy.
      pager.setCurrentScreen(1, false);

      pager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
        public void onScreenSwitched(int screen) {
          int pageCount = pager.getChildCount();
          if (pageCount > 1) {
            // Landing on a copy jumps, without animation, to the real page it mirrors: screen 0
            // goes to pageCount - 2, and the last screen goes to 1.
            if (screen == 0) {
              screen = pageCount - 2;
              pager.setCurrentScreen(screen, false);
            } else if (screen == pageCount - 1) {
              screen = 1;
              pager.setCurrentScreen(screen, false);
            }

            // Screens are shifted by the leading copy, so with 5 pages, screen 3 becomes dot 2. A
            // single page has no copies and its screen number passes through unchanged.
            screen--;
          }
          pageControl.setCurrentPage(screen);
        }
      });
      // One dot per announcement; the copies get none.
      pageControl.setPageCount(announcementCnt);
      // Arrow taps move the pager one screen either way, animated.
      pageControl.setOnPageControlClickListener(new PageControl.OnPageControlClickListener() {
        @Override
        public void goForwards() {
          pager.setCurrentScreen(pager.getCurrentScreen() + 1, true);
        }

        @Override
        public void goBackwards() {
          pager.setCurrentScreen(pager.getCurrentScreen() - 1, true);
        }
      });
      pageControl.setActiveDrawable(mContext.getResources().getDrawable(R.drawable.icon_slider_circle_active));
      pageControl.setInactiveDrawable(mContext.getResources().getDrawable(R.drawable.icon_slider_circle_default));
    } else {
      view = convertView;
    }

    return view;
  }

  /**
   * Builds one pager page for announcement i and keeps the article in its keyed tag for the click
   * handler. It is called once per page, the two end copies included, so each copy is a separate
   * view.
   */
  private View getAnnouncementItemView(int i) {
    final View view;
    view = mInflater.inflate(R.layout.item_rubric_announcement, null);

    final TextView name = (TextView) view.findViewById(R.id.name);
    final TextView desc = (TextView) view.findViewById(R.id.description);
    final TextView comments = (TextView) view.findViewById(R.id.commentsQty);
    final ImageView preview = (ImageView) view.findViewById(R.id.preview);
    final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);

    name.setTypeface(FontUtil.getArialBold());
    desc.setTypeface(FontUtil.getArialRegular());
    comments.setTypeface(FontUtil.getArialRegular());

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        ArticleDetailsActivity.showActivity(mContext, (Article) v.getTag(R.id.contentObj));
      }
    });

    final Article announcement = mAnnouncements.get(i);
    view.setTag(R.id.contentObj, announcement);

    name.setText(announcement.getName());
    desc.setText(announcement.getDescription());
    // The string resource is a format pattern filled with the comment count.
    comments.setText(String.format(
        mContext.getResources().getString(R.string.item_announcement_commentsQtu),
        announcement.getCommentsQty()));

    imageLoader.displayImage(
        announcement.getPreview(),
        preview,
        new ProgressImageLoadingListener(
            progress,
            R.drawable.no_pic_big,
            ImageView.ScaleType.CENTER_CROP)
    );
    return view;
  }

  private View getAdsView(final View convertView) {
    View adsView = convertView;

    if (!(adsView instanceof RalteVioView)) {
      final WomanApp womanApp = WomanApp.getInstance();
      final Point screenSize = UIHelper.getScreenSize(womanApp);

      final RalteVioView awView = new RalteVioView(mContext, AdPositionUrl.INLINE.getPositionUrl(),
          screenSize.x, screenSize.x / 6, false);
      awView.setExpandedSize(screenSize.x, screenSize.y);
      awView.setOnNoBannerListener(new RalteVioView.OnNoBannerDataListener() {
        @Override
        public boolean onNoBannerData(final RalteVioView ralteVioView) {
          // Fires only once: the listener is cleared, ads go off for every row, and the recount
          // drops the banner rows. That includes a leading banner at row 0 when there are no
          // announcements.
          ralteVioView.setOnNoBannerListener(null);

          isWithAdsBanner = false;
          notifyDataSetChanged();

          return false;
        }
      });

      adsView = awView;
    }

    return adsView;
  }

  private class ArticleViewHolder {
    public View container;
    public ImageView preview;
    public TextView name;
    public ProgressBar progress;
  }

  public void setAdsOffset(final PullToRefreshListView listView) {
    listView.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Visible rows plus one. With rows 0 to 5 on screen this gives 7, so the cycle becomes
        // max(7, 6) = 7. The 100 ms delay lets the list lay out before it is measured.
        final int offset = listView.getRefreshableView().getLastVisiblePosition()
            - listView.getRefreshableView().getFirstVisiblePosition() + 2;

        if (offset > 0) {
          mAdsOffset = Math.max(offset, mAppParamsAdsOffset);

          notifyDataSetChanged();
        }
      }
    }, 100);
  }

  /**
   * Empties both lists; with neither holding items, getListItemsCount returns 0 whether or not ads
   * are on.
   */
  public void clear() {
    mArticles.clear();
    mAnnouncements.clear();
    notifyDataSetChanged();
  }

}
