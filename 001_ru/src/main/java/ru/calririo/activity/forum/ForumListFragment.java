/*
 * Lists a forum rubric's topics in a pull-to-refresh list, sorted by what two radio groups choose:
 * the sort order, and a period that is shown only for popular order. Activity creation, a pull
 * from the top and every radio change call loadContent. It writes the choice into the rubric and
 * starts a GetTopics task in FIRST mode, which clears the list and resets the rubric's paging.
 * Reaching the last item starts a MORE task that appends the next page. Both radio groups stay
 * disabled while a task runs.
 */
package ru.calririo.activity.forum;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.List;

import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.rubrics.BaseRubricContentFragment;
import ru.calririo.adapters.TopicsAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.entity.ForumSortOrder;
import ru.calririo.entity.ForumSortPeriod;
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.Rubric;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;
import ru.calririo.utils.UI.UIHelper;

public class ForumListFragment extends BaseRubricContentFragment implements PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {

	private static final String TAG      = ForumListFragment.class.getSimpleName();
	/**
	 * Created in onActivityCreated, not onCreateView, so it is null while the views are first
	 * built; GetTopics clears, fills and checks it.
	 */
	public TopicsAdapter mAdapter;

	private PullToRefreshListView mForumLV;
	private RadioGroup            mSortByRG;
	private RadioGroup            mSortPeriodRG;

	public static ForumListFragment newInstance(Rubric rubric) {
		ForumListFragment fragment  = new ForumListFragment();
		Bundle            args                = new Bundle();
		args.putSerializable(RUBRIC_KEY, rubric);
		fragment.setArguments(args);

		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_forum, container, false);
		progress = v.findViewById(R.id.progress);

		mForumLV = (PullToRefreshListView) v.findViewById(R.id.content);
		TextView emptyView = (TextView) v.findViewById(R.id.empty);
		emptyView.setTypeface(FontUtil.getArialRegular());
		mForumLV.setEmptyView(emptyView);
		// The proxy is taken while the mode is BOTH so its drawable, font, colour and labels reach
		// both the start and end loading layouts; the mode is then narrowed to pull-from-start,
		// and the end layout is used only while onLastItemVisible loads a page.
		mForumLV.setMode(PullToRefreshBase.Mode.BOTH);
		ILoadingLayout loadingLayoutProxy = mForumLV.getLoadingLayoutProxy();
		loadingLayoutProxy.setLoadingDrawable(getResources().getDrawable(R.drawable.loading_big));
		loadingLayoutProxy.setTextTypeface(FontUtil.getArialRegular());
		loadingLayoutProxy.setTextColor(getResources().getColor(R.color.gray));
		loadingLayoutProxy.setPullLabel(getString(R.string.pull_refresh_pull_label));
		loadingLayoutProxy.setReleaseLabel(getString(R.string.pull_refresh_release_label));
		loadingLayoutProxy.setRefreshingLabel(getString(R.string.pull_refresh_refreshing_label));
		mForumLV.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mForumLV.setOnRefreshListener(this);
		mForumLV.setOnLastItemVisibleListener(this);

		mSortByRG = (RadioGroup) v.findViewById(R.id.sortBy);
		UIHelper.setRadioGroupTypeFace(mSortByRG, FontUtil.getArialRegular());
		mSortPeriodRG = (RadioGroup) v.findViewById(R.id.sortPeriod);
		UIHelper.setRadioGroupTypeFace(mSortPeriodRG, FontUtil.getArialRegular());


		// Popular order shows the period group and new order hides it, since loadContent ignores
		// the period for new order; either choice reloads from the first page.
		mSortByRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.btn_byPopular:
						mSortPeriodRG.setVisibility(View.VISIBLE);
						break;
					case R.id.btn_byNew:
						mSortPeriodRG.setVisibility(View.GONE);
						break;

				}

				loadContent();

			}
		});

		mSortPeriodRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				loadContent();
			}
		});

		// Sets the period group's first visibility from the button checked when the view is built,
		// because the listener above fires only on later changes.
		if (mSortByRG.getCheckedRadioButtonId() == R.id.btn_byPopular) {
			mSortPeriodRG.setVisibility(View.VISIBLE);
		}
		else {
			mSortPeriodRG.setVisibility(View.GONE);
		}

		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new TopicsAdapter(getActivity(), true);
		mForumLV.setAdapter(mAdapter);

		loadContent();
	}

	/**
	 * Example: popular with the 3-days button checked gives POPULAR and DAYS_3; popular with no
	 * period button or an unknown one gives ALL; new order always gives ALL, whatever the hidden
	 * period group holds.
	 */
	protected void loadContent() {
		if (mSortByRG.getCheckedRadioButtonId() == R.id.btn_byPopular) {
			mRubric.setSortOrder(ForumSortOrder.POPULAR);
			switch (mSortPeriodRG.getCheckedRadioButtonId()) {
				case R.id.btn_1day:
					mRubric.setSortPeriod(ForumSortPeriod.DAY_1);
					break;
				case R.id.btn_3days:
					mRubric.setSortPeriod(ForumSortPeriod.DAYS_3);
					break;
				case R.id.btn_7days:
					mRubric.setSortPeriod(ForumSortPeriod.DAYS_7);
					break;
				case R.id.btn_1month:
					mRubric.setSortPeriod(ForumSortPeriod.MONTH_1);
					break;
				default:
					mRubric.setSortPeriod(ForumSortPeriod.ALL);
			}
		}
		else {
			mRubric.setSortOrder(ForumSortOrder.NEW);
			mRubric.setSortPeriod(ForumSortPeriod.ALL);
		}

		// Both groups stay disabled until GetTopics.onPostExecute, so the sort cannot change while
		// a page for the old sort is loading.
		UIHelper.setRadioGroupState(mSortByRG, false);
		UIHelper.setRadioGroupState(mSortPeriodRG, false);
		// A pull has already put the list in refreshing state; otherwise the indicator is started
		// here so every reload shows it.
		if (!mForumLV.isRefreshing()) {
			mForumLV.setRefreshing(false);
		}
		new GetTopics(GetTopics.FIRST).execute();
	}


	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadContent();
	}

	public void onLastItemVisible() {
		// Paging needs an idle list, more content reported by the rubric and a network; because
		// the list stays refreshing until onPostExecute, repeated last-item callbacks during a
		// load start nothing.
		if (!mForumLV.isRefreshing() && mRubric.hasMoreContent() && NetworkUtil.isNetworkAvailable()) {
			UIHelper.setRadioGroupState(mSortByRG, false);
			UIHelper.setRadioGroupState(mSortPeriodRG, false);
			// MANUAL_REFRESH_ONLY blocks pulls while the page loads; GetTopics restores
			// PULL_FROM_START in MORE mode.
			mForumLV.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);
			mForumLV.setRefreshing(false);
			new GetTopics(GetTopics.MORE).execute();
		}
	}

	private void showError(String error) {
		DialogHelper.showErrorDialog(getActivity(), error);
	}

	private class GetTopics extends AsyncTask<Void, Void, Boolean> {
		public static final int FIRST = 1;
		public static final int MORE  = 2;
		private List<ForumTopic> content;
		private String           mError;
		private int              mMode;

		public GetTopics(int mode) {
			mMode = mode;
		}

		protected void onPreExecute() {
			// Only FIRST clears, so the progress view appears for a fresh load or when paging onto
			// an empty list.
			if (mMode == FIRST) {
				mAdapter.clear();
			}

			if (mAdapter.isEmpty()) {
				showLoading();
			}
		}

		protected Boolean doInBackground(Void... objects) {
			// A fresh load resets the rubric's paging to a start time of -1 and zero loaded items;
			// MORE keeps both, so the request continues after the topics already loaded.
			if (mMode != MORE) {
				mRubric.setLoadStartTime(-1);
				mRubric.setLoadedItemsCount(0);
			}

			boolean result = true;
			try {
				content = WomanApiUtil.getForumTopics(mRubric);
			}
			catch (WomanNetworkException e) {
				Log.e(TAG, "WomanNetworkException", e);
				result = false;
				mError = WomanApp.getInstance().getString(R.string.error_loading);
			}
			catch (WomanApiException e) {
				Log.e(TAG, "WomanApiException", e);
				result = false;
				mError = e.getMessage();
			}
			catch (PVHttpClientException e) {
				Log.e(TAG, "PVHttpClientException", e);
				result = false;
				mError = WomanApp.getInstance().getString(R.string.error_loading);
			}

			return result;
		}

		protected void onPostExecute(Boolean res) {
			if (!res) {
				showError(mError);
			}
			else if (content != null) {
				mAdapter.addTopics(content);

				if (mMode == FIRST) {
					mAdapter.setAdsOffset(mForumLV);
				}
			}

			// Runs after success and failure alike, so the radio groups are re-enabled after every
			// finished request.
			UIHelper.setRadioGroupState(mSortByRG, true);
			UIHelper.setRadioGroupState(mSortPeriodRG, true);

			mForumLV.onRefreshComplete();

			if (mMode == MORE) {
				mForumLV.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			}

			hideLoading();
		}
	}
}
