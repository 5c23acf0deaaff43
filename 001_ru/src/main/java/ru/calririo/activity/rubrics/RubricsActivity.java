/*
 * Hosts the rubric browser: a content frame with one fragment for the selected rubric, a
 * horizontal rubric strip, contest tabs, favorite and forum buttons, and a sliding side menu.
 * Every change of selection, whether from the strip, the side menu, the contest tabs or the main
 * button, goes through selectRubric, which swaps the fragment and brings all controls in line with
 * mSelectedRubric. onCreate picks the first rubric from saved state, then from the launch extra,
 * then the main rubric. If the rubric list cannot be loaded, it falls back to the splash screen.
 */
package ru.calririo.activity.rubrics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.SplashActivity;
import ru.calririo.activity.forum.CreateForumTopicActivity;
import ru.calririo.activity.forum.ForumListFragment;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Rubric;
import ru.calririo.entity.RubricType;
import ru.calririo.exceptions.NoRubricsException;
import ru.calririo.utils.SettingsUtils;
import ru.calririo.utils.UI.AdWiredSmallBannerHelper;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.UIHelper;
import ru.calririo.views.RubricatorView;

public class RubricsActivity extends SlidingFragmentActivity implements OnSelectedRubricChangeListener,
        View.OnClickListener {
    /**
     * Key for the serialized Rubric in both the launch intent and the saved instance state;
     * showActivity writes it and onCreate reads it from both places.
     */
    public static final String KEY_RUBRIC = "rubric";
    private SideMenuFragment mMenuFrag;
    private RubricatorView mRubricator;
    /**
     * Current selection, read and written by every handler here; it stays null only when the
     * requested launch rubric cannot be found.
     */
    private Rubric mSelectedRubric;
    private View mRubricatorContainer;
    private RadioGroup mContestTabs;
    private AdWiredSmallBannerHelper mAdView;
    private Button mMainBtn;
    private Button mCreateTopicBtn;
    private Button mAddToFavoriteBtn;
    private Button mDelFromFavoriteBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rubrics);
        // set the Behind View
        setBehindContentView(R.layout.frame_sidemenu);

        List<Rubric> rubricList = null;
        try {
            rubricList = WomanApp.getInstance().getRubrics();
        } catch (NoRubricsException e) {
            // Nothing can be shown without the rubric list, so the splash screen opens and this
            // activity finishes; the return skips all further view setup.
            SplashActivity.showActivity(this);
            finish();
            return;
        }

        // customize the SlidingMenu
        FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        mMenuFrag = new SideMenuFragment();
        t.replace(R.id.menu_frame, mMenuFrag);
        t.commit();
        // The side menu reports each final choice back through selectRubric.
        mMenuFrag.setOnRubricChangeListener(this);

        SlidingMenu sm = getSlidingMenu();
        sm.setMode(1);
        sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // The side menu is rebuilt from the current selection each time it opens, so it
                // shows and highlights the selected rubric's branch.
                mMenuFrag.setRubric(mSelectedRubric);
            }
        });
        sm.setTouchModeAbove(2);
        // Sizes are given in dp and scaled by display density; for example, at density 2.0 the
        // behind offset is 38 × 2 = 76 px and the shadow is 14 px.
        sm.setBehindOffset((int) (38 * getResources().getDisplayMetrics().density));
        sm.setShadowWidth((int) (7 * getResources().getDisplayMetrics().density));
        sm.setShadowDrawable(R.drawable.sidemenu_shadow);

        mRubricatorContainer = findViewById(R.id.rubricator_container);
        mRubricator = (RubricatorView) findViewById(R.id.rubricator);
        mRubricator.setArrowViews(findViewById(R.id.arrow_left), findViewById(R.id.arrow_right));
        mRubricator.setRubrics(rubricList);
        // Taps on the strip also arrive at selectRubric.
        mRubricator.setOnRubricChangeListener(this);

        mContestTabs = (RadioGroup) findViewById(R.id.contestTabs);
        RadioButton newContestRB = (RadioButton) mContestTabs.findViewById(R.id.btn_newContest);
        RadioButton resultContestRB = (RadioButton) mContestTabs.findViewById(R.id.btn_resultContest);
        newContestRB.setTypeface(FontUtil.getArialRegular());
        resultContestRB.setTypeface(FontUtil.getArialRegular());
        mContestTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.btn_newContest:
                    // The id check stops re-entry: selectRubric checks the tab that matches the
                    // new rubric, which fires this listener again, but by then mSelectedRubric
                    // already has that id, so goToContest is not called a second time.
                    if (mSelectedRubric != null && mSelectedRubric.getId() != RubricContestFragment.CONTEST_NEW_ID) {
                        goToContest(RubricContestFragment.CONTEST_NEW_ID);
                    }
                    break;
                case R.id.btn_resultContest:
                    if (mSelectedRubric != null && mSelectedRubric.getId() != RubricContestFragment.CONTEST_RESULT_ID) {
                        goToContest(RubricContestFragment.CONTEST_RESULT_ID);
                    }
                    break;
                default:
                    break;
                }
            }
        });

        mMainBtn = (Button) findViewById(R.id.btn_main);
        mMainBtn.setOnClickListener(this);
        mCreateTopicBtn = (Button) findViewById(R.id.btn_create_topic);
        mCreateTopicBtn.setOnClickListener(this);
        mAddToFavoriteBtn = (Button) findViewById(R.id.btn_addFavorite);
        mAddToFavoriteBtn.setOnClickListener(this);
        mDelFromFavoriteBtn = (Button) findViewById(R.id.btn_delFavorite);
        mDelFromFavoriteBtn.setOnClickListener(this);
        findViewById(R.id.btn_slidemenu).setOnClickListener(this);

        Point size = UIHelper.getScreenSize(this);
        // The banner helper gets the screen width in pixels.
        mAdView = new AdWiredSmallBannerHelper(findViewById(R.id.adLayout), size.x);

        // SELECT RUBRIC
        if (savedInstanceState != null) {
            // Saved state wins over the launch extra, so a recreated activity keeps the rubric
            // last chosen.
            mSelectedRubric = (Rubric) savedInstanceState.getSerializable(KEY_RUBRIC);
        }

        Bundle extras = getIntent().getExtras();
        if (mSelectedRubric == null && extras != null && extras.containsKey(KEY_RUBRIC)) {
            Rubric rubricFromExtra = (Rubric) extras.getSerializable(RubricsActivity.KEY_RUBRIC);
            // findRubric returns the matching object from the loaded tree instead of the extra
            // itself, so later parent lookups and identity comparisons in selectRubric work on
            // that tree.
            mSelectedRubric = findRubric(rubricList, rubricFromExtra);
            // An extra that matches no loaded rubric ends here: the message depends on whether the
            // extra was a forum rubric, both dialog buttons finish the activity, and the return
            // leaves no fragment shown.
            if (mSelectedRubric == null) {
                // show error and finish
                int errRes = rubricFromExtra != null && rubricFromExtra.getType() == RubricType.FORUM
                        ? R.string.error_forum_rubric_notexists
                        : R.string.error_article_rubric_notexists;

                DialogHelper.showErrorDialog(this, getString(errRes), new DialogHelper.WomanDialogListener() {
                    @Override
                    public void onClose() {
                        finish();
                    }

                    @Override
                    public void onAction() {
                        onClose();
                    }
                });
                return;
            }
        }
        if (mSelectedRubric == null) {
            // With neither a saved nor a requested rubric, the main rubric is shown.
            mSelectedRubric = getMainRubricOrFirst(rubricList);
        }
        selectRubric(mSelectedRubric);
    }

    @Override
    protected void onStart() {
        // Analytics start and stop are guarded by the same WomanApp check, so both are skipped
        // when tracking is off.
        if (WomanApp.isGAnalyticsEnabled()) {
            EasyTracker.getInstance().activityStart(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (WomanApp.isGAnalyticsEnabled()) {
            EasyTracker.getInstance().activityStop(this);
        }
    }

    /**
     * Returns the first top-level rubric flagged as main, or else the first entry; subrubrics are
     * not searched, and the fallback needs a non-empty list.
     */
    private Rubric getMainRubricOrFirst(List<Rubric> rubrics) {
        Rubric mainRubric = null;
        for (Rubric r : rubrics) {
            if (r.isMainRubric()) {
                mainRubric = r;
                break;
            }
        }
        if (mainRubric == null) {
            mainRubric = rubrics.get(0);
        }
        return mainRubric;
    }

    /**
     * Works like getMainRubricOrFirst but looks for the first top-level FORUM rubric; with no
     * forum rubric the result is rubrics.get(0).
     */
    private Rubric getForumRubricOrFirst(List<Rubric> rubrics) {
        Rubric forumRubric = null;
        for (Rubric r : rubrics) {
            if (r.getType() == RubricType.FORUM) {
                forumRubric = r;
                break;
            }
        }
        if (forumRubric == null) {
            forumRubric = rubrics.get(0);
        }
        return forumRubric;
    }

    /**
     * Depth-first search by equals: each rubric is compared before its subtree, and its subtree
     * before the next sibling, so the first match in that order wins. It returns null for a null
     * list, a null target or no match.
     */
    private Rubric findRubric(List<Rubric> rubrics, Rubric current) {
        if (rubrics == null || current == null) {
            return null;
        }
        for (Rubric r : rubrics) {
            if (r.equals(current)) {
                return r;
            }
            if (r.hasSubRubrics()) {
                r = findRubric(r.getRubrics(), current);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * The add and remove buttons never show together; both are hidden with no selection or on the
     * main rubric, and otherwise the database decides which one shows.
     */
    private void configureFavButton() {
        if (mSelectedRubric != null && !mSelectedRubric.isMainRubric()) {
            if (DBHelper.getInstance().isFavoriteContain(mSelectedRubric)) {
                mAddToFavoriteBtn.setVisibility(View.GONE);
                mDelFromFavoriteBtn.setVisibility(View.VISIBLE);
            } else {
                mAddToFavoriteBtn.setVisibility(View.VISIBLE);
                mDelFromFavoriteBtn.setVisibility(View.GONE);
            }
        } else {
            mAddToFavoriteBtn.setVisibility(View.GONE);
            mDelFromFavoriteBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.onResume();
        // Favorite state is reread on every resume, since the database can change while another
        // activity is in front.
        configureFavButton();
        try {
            if (SettingsUtils.isRubricatorOrderChanged(this)) {
                // The flag is cleared before reloading, so each order change is applied once. The
                // current selection is then restored on the new strip; a contest marks its parent,
                // as in selectRubric.
                SettingsUtils.removeRubricatorOrderChanged(this);
                mRubricator.setRubrics(WomanApp.getInstance().getRubrics());
                mRubricator.selectRubric(mSelectedRubric != null && mSelectedRubric.getType() == RubricType.CONTEST
                        ? mSelectedRubric.getParent() : mSelectedRubric);
            }
        } catch (NoRubricsException e) {
            SplashActivity.showActivity(this);
            finish();
        }
    }

    /**
     * The main button's background is changed when the choice crosses the forum/non-forum
     * boundary, or when the rubric is the one already held (onCreate stores its choice before
     * calling this). That check compares against the previous mSelectedRubric, so it must run
     * before the assignment below.
     */
    @Override
    public void selectRubric(Rubric rubric) {
        if (rubric.getType() == RubricType.FORUM) {
            if (mSelectedRubric == null || mSelectedRubric == rubric || mSelectedRubric.getType() != RubricType.FORUM) {
                mMainBtn.setBackgroundResource(R.drawable.btn_main);
            }
            // The create-topic button shows only while a forum rubric is selected.
            if (mCreateTopicBtn.getVisibility() != View.VISIBLE) {
                mCreateTopicBtn.setVisibility(View.VISIBLE);
            }
        } else {
            if (mSelectedRubric == null || mSelectedRubric == rubric || mSelectedRubric.getType() == RubricType.FORUM) {
                mMainBtn.setBackgroundResource(R.drawable.btn_forum);
            }
            if (mCreateTopicBtn.getVisibility() == View.VISIBLE) {
                mCreateTopicBtn.setVisibility(View.GONE);
            }
        }
        mSelectedRubric = rubric;
        // Contest tabs show only for contest rubrics.
        if (mSelectedRubric.getType() == RubricType.CONTEST) {
            if (mContestTabs.getVisibility() != View.VISIBLE) {
                mContestTabs.setVisibility(View.VISIBLE);
            }
        } else {
            if (mContestTabs.getVisibility() == View.VISIBLE) {
                mContestTabs.setVisibility(View.GONE);
            }
        }

        // Celebrity encyclopedia and forum rubrics hide the rubric strip; every other type shows
        // it.
        if (rubric.getType() == RubricType.CELEBRITY_ENCICLOPEDIA || rubric.getType() == RubricType.FORUM) {
            if (mRubricatorContainer.getVisibility() == View.VISIBLE) {
                mRubricatorContainer.setVisibility(View.GONE);
            }
        } else {
            if (mRubricatorContainer.getVisibility() != View.VISIBLE) {
                mRubricatorContainer.setVisibility(View.VISIBLE);
            }
        }

        Fragment fragment;
        // One fragment per rubric type; any type without its own case gets RubricContentFragment.
        switch (mSelectedRubric.getType()) {
        case ANNOUNCEMENTS:
            fragment = RubricAnnouncementFragment.newInstance(mSelectedRubric);
            break;
        case ARTICLES_LIST:
            fragment = RubricArticleListFragment.newInstance(mSelectedRubric);
            break;
        case CELEBRITY_ENCICLOPEDIA:
            fragment = RubricCelebrityFragment.newInstance(mSelectedRubric);
            break;
        case CONTEST:
            // the contest root rubric opens its first subrubric
            if (mSelectedRubric.getId() == RubricContestFragment.CONTEST_MAIN_ID) {
                // The contest root must have at least one subrubric. From here on, the selection
                // is that subrubric, so the tab check, fragment, strip and favorite buttons below
                // all use it.
                mSelectedRubric = mSelectedRubric.getRubrics().get(0);
            }

            if (mSelectedRubric.getId() == RubricContestFragment.CONTEST_RESULT_ID) {
                // Checking a tab fires the listener set in onCreate; it finds mSelectedRubric
                // already carrying this id and does nothing.
                mContestTabs.check(R.id.btn_resultContest);
            } else {
                mContestTabs.check(R.id.btn_newContest);
            }

            fragment = RubricContestFragment.newInstance(mSelectedRubric);
            break;
        case FORUM:
            fragment = ForumListFragment.newInstance(mSelectedRubric);
            break;
        case HOROSCOPE:
            fragment = RubricHoroscopeFragment.newInstance(mSelectedRubric);
            break;
        default:
            fragment = RubricContentFragment.newInstance(mSelectedRubric);
            break;
        }

        // No back-stack entry is added, so Back does not step through earlier rubrics.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

        if (getSlidingMenu().isShown()) {
            // After a choice, the sliding menu shows the content again so the new fragment is
            // visible.
            getSlidingMenu().showContent();
        }

        if (mSelectedRubric.getType() == RubricType.CONTEST) {
            // For a contest subrubric the strip is given the parent, not the subrubric itself.
            mRubricator.selectRubric(mSelectedRubric.getParent());
        } else {
            mRubricator.selectRubric(mSelectedRubric);
        }

        // Runs last, on the final selection after any contest substitution.
        configureFavButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back at the start of the next onCreate, ahead of the intent extra.
        outState.putSerializable(KEY_RUBRIC, mSelectedRubric);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_addFavorite:
            // The button pair is switched directly rather than by reading the database again.
            DBHelper.getInstance().addToFavorite(mSelectedRubric);
            mAddToFavoriteBtn.setVisibility(View.GONE);
            mDelFromFavoriteBtn.setVisibility(View.VISIBLE);
            break;

        case R.id.btn_delFavorite:
            DBHelper.getInstance().deleteFromFavorite(mSelectedRubric);
            mAddToFavoriteBtn.setVisibility(View.VISIBLE);
            mDelFromFavoriteBtn.setVisibility(View.GONE);
            break;

        case R.id.btn_main:
            List<Rubric> rubrics;
            try {
                rubrics = WomanApp.getInstance().getRubrics();
                // The main button toggles: from a forum rubric it goes to the main rubric, and
                // from any other to the first forum rubric. A failed reload of the list sends the
                // user to the splash screen.
                if (mSelectedRubric != null && mSelectedRubric.getType() == RubricType.FORUM) {
                    // goto main
                    selectRubric(getMainRubricOrFirst(rubrics));
                } else {
                    // goto forum
                    selectRubric(getForumRubricOrFirst(rubrics));
                }
            } catch (NoRubricsException e) {
                SplashActivity.showActivity(this);
                finish();
                return;
            }
            break;

        case R.id.btn_create_topic:
            CreateForumTopicActivity.showActivity(this, mSelectedRubric);
            break;

        case R.id.btn_slidemenu:
            // Opens or closes the side menu; opening runs setRubric through the OnOpenListener.
            toggle();
            break;

        default:
            break;
        }
    }

    /**
     * Switches between sibling contests by looking through the children of the current rubric's
     * parent and selecting the first child with the given id. It does nothing with no selection,
     * no parent, no children or no match.
     */
    private void goToContest(int id) {
        if (mSelectedRubric == null || mSelectedRubric.getParent() == null) {
            return;
        }
        ArrayList<Rubric> rubrics = mSelectedRubric.getParent().getRubrics();
        if (rubrics == null || rubrics.isEmpty()) {
            return;
        }
        for (Rubric r : rubrics) {
            if (r.getId() == id) {
                selectRubric(r);
                break;
            }
        }
    }

    public static void showActivity(Context ctx) {
        Intent rubrics = new Intent(ctx, RubricsActivity.class);
        ctx.startActivity(rubrics);
    }

    public static void showActivity(Context ctx, Rubric rubric) {
        Intent rubrics = new Intent(ctx, RubricsActivity.class);
        // onCreate resolves this extra against the loaded rubric tree and shows an error dialog if
        // it is not there.
        rubrics.putExtra(RubricsActivity.KEY_RUBRIC, rubric);
        ctx.startActivity(rubrics);
    }
}
