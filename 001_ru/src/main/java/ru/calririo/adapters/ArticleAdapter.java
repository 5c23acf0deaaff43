/*
 * Feeds an Android list with articles, placing an inline ad banner row after every run of
 * articles. Articles come in through addArticles and leave through clear, and each change runs
 * through the overridden notifyDataSetChanged, which recomputes the row count that getCount
 * reports. getItemViewType decides from the position alone whether a row is a banner, and
 * getArticleView reverses that spacing to find the article index. The spacing in mAdsOffset starts
 * from the app parameters and can be widened by setAdsOffset. Once a banner reports no data, ads
 * are turned off for the whole adapter and the rows are counted again.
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

public class ArticleAdapter extends BaseAdapter {
  public static final int VIEW_TYPE_ARTICLE = 0;
  public static final int VIEW_TYPE_ADS = 1;

  private final ImageLoader imageLoader = ImageLoader.getInstance();

  private final List<Article> mArticles = new ArrayList<>();
  private final Context mContext;
  private final LayoutInflater mInflater;

  /**
   * Row count as of the last notifyDataSetChanged; getCount returns it as stored.
   */
  private int mSize = 0;
  /**
   * Rows per ad cycle, with the banner as the last of every mAdsOffset rows. It stays at 2 or
   * more, so mAdsOffset - 1 is never a zero divisor.
   */
  private int mAdsOffset;
  /**
   * Spacing from the app parameters; setAdsOffset never sets mAdsOffset below it.
   */
  private int mAppParamsAdsOffset;

  private boolean isWithAdsBanner = true;

  public ArticleAdapter(final Context ctx) {
    mContext = ctx;
    mInflater = LayoutInflater.from(mContext);

    final AppParams appParams = WomanApp.getInstance().getAppParams();
    // A configured distance of N articles between banners gives a cycle of N + 1 rows. A missing
    // or non-positive value falls back to 6, which is five articles and then a banner.
    if (appParams != null && appParams.getHorizontalBannerItemDistance() > 0) {
      mAppParamsAdsOffset = appParams.getHorizontalBannerItemDistance() + 1;
    } else {
      mAppParamsAdsOffset = 6;
    }
    mAdsOffset = mAppParamsAdsOffset;
  }

  public void addArticles(final List<Article> items) {
    mArticles.addAll(items);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mSize;
  }

  @Override
  public void notifyDataSetChanged() {
    // One banner per full run of mAdsOffset - 1 articles, by integer division. For example, 10
    // articles with offset 6 give 2 banners and 12 rows, with the banners at positions 5 and 11.
    final int adsCount = (int) Math.floor(mArticles.size() / (mAdsOffset - 1));
    mSize = mArticles.size();
    if (isWithAdsBanner) {
      mSize += adsCount;
    }
    super.notifyDataSetChanged();
  }

  @Override
  public int getViewTypeCount() {
    return 2;
  }

  @Override
  public int getItemViewType(final int position) {
    // With offset 6 the banners sit at positions 5, 11, 17 and so on.
    return isWithAdsBanner && (position + 1) % mAdsOffset == 0
        ? VIEW_TYPE_ADS : VIEW_TYPE_ARTICLE;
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
      articleView = mInflater.inflate(R.layout.row_rubric_articlelist, null);

      articlesVH = new ArticleViewHolder();
      articlesVH.preview = (ImageView) articleView.findViewById(R.id.preview);
      articlesVH.name = (TextView) articleView.findViewById(R.id.name);
      articlesVH.description = (TextView) articleView.findViewById(R.id.description);
      articlesVH.progress = (ProgressBar) articleView.findViewById(R.id.progress);

      articlesVH.name.setTypeface(FontUtil.getArialBold());
      articlesVH.description.setTypeface(FontUtil.getArialRegular());

      // The listener is set once per inflated row, but it reads the article from the keyed tag
      // that every bind rewrites, so a recycled row opens the article it currently shows.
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

    int i = position;
    if (isWithAdsBanner) {
      // Subtracts the banners above this position. With offset 6, position 12 has two banners (5
      // and 11) before it and maps to article 10.
      i = i - (int) Math.floor(position / mAdsOffset);
    }

    final Article article = mArticles.get(i);

    // Stored under its own key, so it sits beside the holder kept in the plain tag.
    articleView.setTag(R.id.contentObj, article);
    articlesVH.name.setText(article.getName());
    articlesVH.description.setText(article.getDescription());
    imageLoader.displayImage(article.getPreview(),
        articlesVH.preview, new ProgressImageLoadingListener(
            articlesVH.progress, R.drawable.no_pic, ImageView.ScaleType.CENTER_CROP));

    return articleView;
  }

  private View getAdsView(final View convertView) {
    View adsView = convertView;

    // Only an existing banner is reused; any other convertView gets a fresh RalteVioView.
    if (!(adsView instanceof RalteVioView)) {
      final WomanApp womanApp = WomanApp.getInstance();
      final Point screenSize = UIHelper.getScreenSize(womanApp);

      final RalteVioView awView = new RalteVioView(mContext, AdPositionUrl.INLINE.getPositionUrl(),
          screenSize.x, screenSize.x / 6, false);
      awView.setExpandedSize(screenSize.x, screenSize.y);
      awView.setOnNoBannerListener(new RalteVioView.OnNoBannerDataListener() {
        @Override
        public boolean onNoBannerData(final RalteVioView ralteVioView) {
          // Runs for the first banner that reports no data. Clearing the listener makes it fire
          // only once; the flag then turns banners off for every row, and the recount drops them
          // from getCount.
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

  public void clear() {
    mArticles.clear();
    notifyDataSetChanged();
  }

  private class ArticleViewHolder {
    public ImageView preview;
    public TextView name;
    public TextView description;
    public ProgressBar progress;
  }

  /**
   * Hands out the adapter's own list. Only notifyDataSetChanged brings the row count in line after
   * the list changes.
   */
  public ArrayList<Article> getArticles() {
    return (ArrayList<Article>) mArticles;
  }

  public void setAdsOffset(final PullToRefreshListView listView) {
    // Waits 100 ms so the list has laid out its rows before the visible range is read.
    listView.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Visible rows minus one. With rows 0 to 8 on screen this is 8, so the cycle becomes
        // max(8, 6) = 8.
        final int offset = listView.getRefreshableView().getLastVisiblePosition()
            - listView.getRefreshableView().getFirstVisiblePosition();

        if (offset > 0) {
          mAdsOffset = Math.max(offset, mAppParamsAdsOffset);

          notifyDataSetChanged();
        }
      }
    }, 100);
  }
}
