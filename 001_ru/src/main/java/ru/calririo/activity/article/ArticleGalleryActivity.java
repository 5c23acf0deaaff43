/*
 * Pages full-screen through an article's photos, with ad banner pages inserted between them,
 * starting at the photo whose id the caller passed. mPhotos holds no banners, while the adapter
 * list and mSelectedIndex count banner pages too; getSelectedIndex searches the plain list, and
 * createAdapter(true) shifts mSelectedIndex past each banner it inserts. When a banner has nothing
 * to show, the adapter is rebuilt without banners and the pager is moved onto a photo using the
 * last photo id and the swipe direction. A tap toggles the description and button overlay, banner
 * pages hide it, and a changed comment count is passed back to the caller through setResult.
 */
package ru.calririo.activity.article;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.raltevio.android.RalteVioView;
import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.BaseActivity;
import ru.calririo.activity.ShareActivity;
import ru.calririo.adapters.ArticleGalleryAdapter;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.AppParams;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleAdBanner;
import ru.calririo.entity.ArticlePhoto;
import ru.calririo.entity.IArticleMedia;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.views.PinchImageView;

public class ArticleGalleryActivity extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_SHOW_COMMENTS = 1;
    public static final String KEY_PHOTOS = "photos";
    public static final String KEY_SELECTED = "selected";
    public static final String KEY_ARTICLE = "article";

    private Article mArticle;
    private List<IArticleMedia> mPhotos;
    private ArticleGalleryAdapter mAdapter;
    private int mSelectedIndex;

    private TextView mDescriptionTV;
    private View mContent;
    private Button mCommentBtn;
    private ViewPager mPager;
    private Button mAddToFavoriteBtn;
    private Button mDelFromFavoriteBtn;

    /**
     * True only when the overlay was visible and then hidden because a banner page was selected;
     * the next photo page shows it again, while an overlay hidden by a tap stays hidden.
     */
    private boolean mContentWasAutoHided;

    /**
     * Number of photo pages between two banners, as counted in createAdapter.
     */
    private int mAdsOffset;

    /**
     * Id of the most recently selected photo page; stays 0 until a page change happens.
     */
    private int mLastPhotoId;
    /**
     * Signed page distance of the last selection change: +1 for a forward swipe, -1 for a back
     * swipe.
     */
    private int mSwipeDirectionOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article_gallery);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            Serializable obj = extras.getSerializable(KEY_PHOTOS);
            if (obj != null) {
                mPhotos = (List<IArticleMedia>) obj;
            }
            if (mPhotos == null) {
                throw new IllegalArgumentException("photos is null");
            }

            obj = extras.getSerializable(KEY_ARTICLE);
            if (obj != null) {
                mArticle = (Article) obj;
            }
            if (mArticle == null) {
                throw new IllegalArgumentException("mArticle is null");
            }

            // The caller passes a photo id, converted here to an index in the banner-free list; an
            // unknown id gives 0.
            int selectedId = extras.getInt(KEY_SELECTED, 0);
            mSelectedIndex = getSelectedIndex(selectedId);
        }

        if (savedInstanceState != null) {
            // A restored pager index replaces the one from the extras, and createAdapter then
            // shifts it for banners.
            mSelectedIndex = savedInstanceState.getInt(KEY_SELECTED, mSelectedIndex);
        }

        AppParams params = WomanApp.getInstance().getAppParams();
        // A missing or non-positive distance falls back to the default.
        if (params != null && params.getGalleryBannerPageDistance() > 0) {
            mAdsOffset = params.getGalleryBannerPageDistance();
        } else {
            mAdsOffset = AppParams.DEFAULT_GALLERY_ADS_OFFSET;
        }

        mCommentBtn = (Button) findViewById(R.id.btn_comments);
        mCommentBtn.setTypeface(FontUtil.getArialBold());
        mCommentBtn.setText(String.valueOf(mArticle.getCommentsQty()));
        mCommentBtn.setOnClickListener(this);

        mContent = findViewById(R.id.content);

        mDescriptionTV = (TextView) findViewById(R.id.description);
        mDescriptionTV.setTypeface(FontUtil.getArialRegular());

        mAdapter = createAdapter(true);

        mAdapter.setOnNoBannerListener(new RalteVioView.OnNoBannerDataListener() {
            @Override
            public boolean onNoBannerData(RalteVioView ralteVioView) {
                Log.w("onNoBanner", "No banner to show.");

                // Read at the current pager index before the adapter is replaced.
                IArticleMedia media = mAdapter.getItem(mSelectedIndex);
                // Example with a banner after every three photos: swiping forward from P2 (index
                // 2) onto the banner at index 3 gives +1, P2 maps to index 2 in the plain list,
                // and adding 1 lands on P3. Swiping back from P3 (index 4) gives -1, P3 maps to 3,
                // and subtracting 1 lands on P2. If the current page is a photo, its own index is
                // used unchanged.
                mSelectedIndex = getSelectedIndex(mLastPhotoId);

                if (media != null && media.isAdBanner()) {
                    mSelectedIndex += mSwipeDirectionOffset;
                }

                // Remove banners from pager
                mAdapter = createAdapter(false);
                // createAdapter(false) leaves mSelectedIndex unchanged, so the index computed
                // above is used as is; the swap itself is posted to the UI thread's queue rather
                // than done inside the callback.
                mPager.post(new Runnable() {
                    @Override
                    public void run() {
                        mPager.setAdapter(mAdapter);
                        mPager.setCurrentItem(mSelectedIndex);
                    }
                });

                return true;
            }
        });

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                IArticleMedia media = mAdapter.getItem(position);
                if (media.isPhoto()) {
                    ArticlePhoto photo = (ArticlePhoto) media;
                    mDescriptionTV.setText(photo.getDescription());
                    mLastPhotoId = photo.getId();

                    if (mContentWasAutoHided) {
                        showContent();
                    }
                } else if (media.isAdBanner()) {
                    hideContent(true);
                }

                // Computed before mSelectedIndex is overwritten, because the banner callback needs
                // both the direction and the new position.
                mSwipeDirectionOffset = position - mSelectedIndex;

                mSelectedIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // mSelectedIndex already includes the shift for banners inserted at or before it.
        mPager.setCurrentItem(mSelectedIndex);

        IArticleMedia media = mAdapter.getItem(mSelectedIndex);
        // If the first page is a banner, the description stays empty.
        if (media.isPhoto()) {
            ArticlePhoto photo = (ArticlePhoto) mAdapter.getItem(mSelectedIndex);
            mDescriptionTV.setText(photo.getDescription());
        }

        mAddToFavoriteBtn = (Button) findViewById(R.id.btn_addFavorite);
        mAddToFavoriteBtn.setOnClickListener(this);
        mDelFromFavoriteBtn = (Button) findViewById(R.id.btn_delFavorite);
        mDelFromFavoriteBtn.setOnClickListener(this);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);

        configureFavButton();
    }

    /**
     * Linear search of the banner-free list, casting each item to ArticlePhoto. Returns 0 when no
     * photo has the id, so an unknown id opens the first photo.
     */
    private int getSelectedIndex(int photoId) {
        for (int i = 0; i < mPhotos.size(); i++) {
            ArticlePhoto photo = (ArticlePhoto) mPhotos.get(i);
            if (photo != null && photo.getId() == photoId) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Works on a copy, so inserting banners never changes mPhotos. The loop runs only over the
     * original size while inserts push later photos forward. Example with mAdsOffset 3 and seven
     * photos: i 0 to 2 raise offset to 3, i=3 inserts a banner before P3 and resets it, i 4 to 6
     * count again and the loop stops, giving P0 P1 P2 B P3 P4 P5 P6; a selected index of 4 becomes
     * 5.
     */
    private ArticleGalleryAdapter createAdapter(boolean ad) {
        int offset = 0;

        List<IArticleMedia> photos = new ArrayList<IArticleMedia>(mPhotos);
        int len = photos.size();

        if (ad) {
            for (int i = 0; i < len; ++i) {
                if (offset == mAdsOffset) {
                    photos.add(i, new ArticleAdBanner());
                    if (mSelectedIndex >= i) {
                        ++mSelectedIndex;
                    }
                    offset = 0;
                } else {
                    ++offset;
                }
            }
        }

        return new ArticleGalleryAdapter(this, photos, new PinchImageView.OnSingleTapListener() {
            @Override
            public void onTap() {
                toggleContentVisibility();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SHOW_COMMENTS:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        mArticle.setCommentsQty(extras.getInt(ArticleCommentsActivity.RESULT_COMMENTS_QTY, mArticle.getCommentsQty()));
                        mCommentBtn.setText(String.valueOf(mArticle.getCommentsQty()));
                        // Passes the same result back, so a caller that started this screen for a
                        // result can update its own comment count.
                        setResult(Activity.RESULT_OK, data);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void toggleContentVisibility() {
        if (mContent.getVisibility() == View.VISIBLE) {
            hideContent(false);
        } else {
            showContent();
        }
    }

    /**
     * Clearing the flag lets a later banner page set it again; the guard avoids replaying the fade
     * on an overlay that is already visible.
     */
    private void showContent() {
        if (mContent.getVisibility() != View.VISIBLE) {
            mContentWasAutoHided = false;
            mContent.setVisibility(View.VISIBLE);
            mContent.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
        }
    }

    /**
     * The view becomes GONE only when the fade ends, so it stays visible while fading out. The
     * auto flag is set only if the overlay was visible when hidden.
     */
    private void hideContent(boolean auto) {
        if (mContent.getVisibility() != View.GONE) {
            mContentWasAutoHided = auto && mContent.getVisibility() == View.VISIBLE;

            Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mContent.setVisibility(View.GONE);
                }
            });
            mContent.startAnimation(anim);
        }
    }

    /**
     * Only the buttons change here; this screen has no cache mode to switch.
     */
    private void configureFavButton() {
        if (DBHelper.getInstance().isFavoriteContain(mArticle)) {
            mAddToFavoriteBtn.setVisibility(View.GONE);
            mDelFromFavoriteBtn.setVisibility(View.VISIBLE);
        } else {
            mAddToFavoriteBtn.setVisibility(View.VISIBLE);
            mDelFromFavoriteBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads favorite state on each resume, so changes made on other screens are shown.
        configureFavButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_comments:
                ArticleCommentsActivity.showActivityForResult(this, mArticle, REQUEST_SHOW_COMMENTS);
                break;
            case R.id.btn_addFavorite:
                DBHelper.getInstance().addToFavorite(mArticle);
                mAddToFavoriteBtn.setVisibility(View.GONE);
                mDelFromFavoriteBtn.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_share:
                ShareActivity.showActivity(this, mArticle.getOriginalLink());
                break;
            case R.id.btn_delFavorite:
                DBHelper.getInstance().deleteFromFavorite(mArticle);
                mAddToFavoriteBtn.setVisibility(View.VISIBLE);
                mDelFromFavoriteBtn.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * selectedId is a photo id, not a pager index; images must be non-null or onCreate throws.
     */
    public static void showActivityForResult(Activity act, Article article, ArrayList<ArticlePhoto> images, int selectedId, int requestCode) {
        Intent photoView = new Intent(act, ArticleGalleryActivity.class);
        photoView.putExtra(KEY_PHOTOS, images);
        photoView.putExtra(KEY_ARTICLE, article);
        photoView.putExtra(KEY_SELECTED, selectedId);

        act.startActivityForResult(photoView, requestCode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the pager index, which counts banner pages.
        outState.putInt(KEY_SELECTED, mSelectedIndex);

        super.onSaveInstanceState(outState);
    }
}
