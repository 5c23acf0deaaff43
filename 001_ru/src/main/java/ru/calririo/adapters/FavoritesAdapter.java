/*
 * Shows saved favorites in a list, with a banner row inserted at a fixed stride, and opens or
 * deletes a favorite when its row is tapped. The stride mAdsOffset starts from app params and may
 * be widened by setAdsOffset once the list has laid out. notifyDataSetChanged recomputes mSize
 * from the stride. getItemViewType and getFavoriteView use it to tell banner positions from
 * favorite positions and to map a list position back to an index in mFavorites. Rows store that
 * index as a tag, and onClick reads it to find the Favorite, then either deletes it from the
 * database and the list in edit mode or decodes its stored JSON and opens the matching screen.
 */
package ru.calririo.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.raltevio.android.RalteVioView;
import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.article.ArticleDetailsActivity;
import ru.calririo.activity.forum.ForumTopicActivity;
import ru.calririo.activity.rubrics.RubricsActivity;
import ru.calririo.activity.search.TagsActivity;
import ru.calririo.api.gson.ArticleTypeSerializer;
import ru.calririo.api.gson.RubricTypeSerializer;
import ru.calririo.api.gson.UTCDateDeserializer;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.AdPositionUrl;
import ru.calririo.entity.AppParams;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleTag;
import ru.calririo.entity.ArticleType;
import ru.calririo.entity.Favorite;
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.Rubric;
import ru.calririo.entity.RubricType;
import ru.calririo.utils.UI.UIHelper;

public class FavoritesAdapter extends BaseAdapter implements View.OnClickListener {

    public static final int VIEW_TYPE_FAVORITE = 0;
    public static final int VIEW_TYPE_ADS = 1;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ArrayList<Favorite> mFavorites;
    /**
     * Cached row count, banners included; only notifyDataSetChanged updates it, so changing
     * mFavorites without that call leaves getCount stale.
     */
    private int mSize = 0;
    /**
     * Stride taken from app params: a banner distance d > 0 gives d + 1, so d = 5 gives 6 and
     * banners at positions 5, 11, 17; without params, or with d <= 0, it is 6.
     */
    private int mAppParamsAdsOffset;
    /**
     * Current stride: every mAdsOffset-th position, counting from 1, is a banner. It is at least 2
     * from the constructor and at least 3 after setAdsOffset, so the divisor mAdsOffset - 1 below
     * is never zero.
     */
    private int mAdsOffset;
    private boolean mEditMode;

    public FavoritesAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        mFavorites = new ArrayList<Favorite>();
        AppParams appParams = WomanApp.getInstance().getAppParams();
        if (appParams != null && appParams.getHorizontalBannerItemDistance() > 0) {
            mAppParamsAdsOffset = appParams.getHorizontalBannerItemDistance() + 1;
        } else {
            mAppParamsAdsOffset = 6;
        }
        mAdsOffset = mAppParamsAdsOffset;
    }

    public void addAll(List<Favorite> items) {
        mFavorites.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSize;
    }

    @Override
    public void notifyDataSetChanged() {
        // One banner per mAdsOffset - 1 favorites: with stride 6, 10 favorites give 2 banners and
        // 12 rows, with banners at 5 and 11, so a banner can be the last row.
        int adsCount = (int) Math.floor(mFavorites.size() / (mAdsOffset - 1));
        mSize = mFavorites.size() + adsCount;
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the ListView recycle banner views and favorite rows separately, so each
        // builder normally receives a convertView of its own kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position + 1) % mAdsOffset == 0 ? VIEW_TYPE_ADS : VIEW_TYPE_FAVORITE;
    }

    @Override
    public Favorite getItem(int position) {
        // Takes an index into mFavorites, not a list position; list positions must be converted
        // first, as getFavoriteView does.
        return mFavorites.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        int viewType = getItemViewType(position);
        switch (viewType) {
        case VIEW_TYPE_FAVORITE:
            view = getFavoriteView(position, convertView);
            break;
        case VIEW_TYPE_ADS:
            view = getAdsView(convertView);
            break;
        default:
            break;
        }

        return view;
    }

    private View getFavoriteView(int position, View convertView) {
        FavoriteViewHolder favoriteVH;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_favorite, null);
            favoriteVH = new FavoriteViewHolder();
            favoriteVH.action = (ImageButton) convertView.findViewById(R.id.action);
            favoriteVH.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(favoriteVH);
            convertView.setOnClickListener(this);
            favoriteVH.action.setOnClickListener(this);
        } else {
            favoriteVH = (FavoriteViewHolder) convertView.getTag();
        }

        // Subtracts the banners above this row. With stride 6, position 6 follows the banner at 5
        // and maps to favorite 5. For a favorite position p, p + 1 is never a multiple of the
        // stride, so p / mAdsOffset equals that banner count.
        int index = position - (position / mAdsOffset);
        Favorite favorite = getItem(index);
        // Set on both the row and its button so onClick finds the favorite whichever of the two
        // was tapped.
        convertView.setTag(R.id.contentObj, index);
        favoriteVH.action.setTag(R.id.contentObj, index);
        favoriteVH.action.setImageResource(isEditMode() ? R.drawable.btn_delete_fav : R.drawable.icon_arrow_right);
        favoriteVH.title.setText(favorite.getItemTitle());
        switch (favorite.getType()) {
        case ARTICLE:
            favoriteVH.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_article, 0, 0, 0);
            break;
        case RUBRIC:
            favoriteVH.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_category, 0, 0, 0);
            break;
        case TAG:
            favoriteVH.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tag, 0, 0, 0);
            break;
        case TOPIC:
            favoriteVH.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_topic, 0, 0, 0);
            break;
        default:
            break;
        }

        return convertView;
    }

    private View getAdsView(View convertView) {
        // A reused view is kept only if it is already an RalteVioView; otherwise a new banner is
        // built.
        if (!(convertView instanceof RalteVioView)) {
            WomanApp womanApp = WomanApp.getInstance();
            Point screenSize = UIHelper.getScreenSize(womanApp);
            // The banner spans the screen width and is one sixth of it tall, for example 1080 x
            // 180 px on a 1080-wide screen.
            RalteVioView awView = new RalteVioView(mContext, AdPositionUrl.INLINE.getPositionUrl(), screenSize.x, screenSize.x / 6, false);
            awView.setExpandedSize(screenSize.x, screenSize.y);
            convertView = awView;
        }

        return convertView;
    }

    public void clear() {
        mFavorites.clear();
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void setEditMode(boolean editMode) {
        this.mEditMode = editMode;
        // Redraws so each visible row swaps its action icon between delete and arrow.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only views bound in getFavoriteView carry an Integer index tag; clicks on any other view
        // do nothing.
        if (v.getTag(R.id.contentObj) instanceof Integer) {
            Favorite fav = getItem((Integer) v.getTag(R.id.contentObj));
            switch (v.getId()) {
            // A view with the favorite id falls through to opening the item below, as does the
            // action button outside edit mode; any other id returns.
            case R.id.favorite:
                break;
            case R.id.action:
                if (isEditMode()) {
                    // Deletes the record from the database, then from the in-memory list, and
                    // recounts rows so banner positions shift.
                    DBHelper.getInstance().deleteFromFavorite(fav.getId());
                    mFavorites.remove(fav);
                    notifyDataSetChanged();
                    return;
                } else {
                    break;
                }
            default:
                return;
            }

            if (!isEditMode()) {
                // Reads only fields marked with @Expose and routes dates and the rubric and
                // article types through the project's adapters, so the JSON in fav.getItem()
                // decodes into the entity named by the favorite's type.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .registerTypeAdapter(Date.class, new UTCDateDeserializer())
                        .registerTypeAdapter(RubricType.class, new RubricTypeSerializer())
                        .registerTypeAdapter(ArticleType.class, new ArticleTypeSerializer()).create();

                switch (fav.getType()) {
                case ARTICLE:
                    Article art = gson.fromJson(fav.getItem(), Article.class);
                    ArticleDetailsActivity.showActivity(mContext, art);
                    break;
                case RUBRIC:
                    Rubric rub = gson.fromJson(fav.getItem(), Rubric.class);
                    RubricsActivity.showActivity(mContext, rub);
                    break;
                case TAG:
                    ArticleTag tag = gson.fromJson(fav.getItem(), ArticleTag.class);
                    TagsActivity.showActivity(mContext, tag);
                    break;
                case TOPIC:
                    ForumTopic topic = gson.fromJson(fav.getItem(), ForumTopic.class);
                    ForumTopicActivity.showActivity(mContext, topic);
                    break;
                default:
                    break;
                }
            }
        }
    }

    private class FavoriteViewHolder {
        public TextView title;
        public ImageButton action;
    }

    public void setAdsOffset(final ListView listView) {
        // Waits 100 ms so the ListView has laid out its rows before they are counted.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int offset = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
                if (offset > 0) {
                    // Keeps at least a screenful of rows between banners: if rows 0 to 8 are
                    // visible, offset is 8, and with a param stride of 6 the new stride is max(8,
                    // 6) + 1 = 9.
                    mAdsOffset = Math.max(offset, mAppParamsAdsOffset) + 1;
                    notifyDataSetChanged();
                }
            }
        }, 100);
    }
}
