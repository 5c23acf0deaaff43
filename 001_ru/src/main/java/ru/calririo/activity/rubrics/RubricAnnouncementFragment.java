/*
 * Lists a rubric's articles and announcements with pull-to-refresh and loading at the end of the
 * list. Each trigger starts a GetContent task: FIRST from onActivityCreated, FORCE from a pull,
 * and NEXT from reaching the last item. The task fetches from the API when needed, stores the
 * result in the database, falls back to stored rows on network failure, and then clears or extends
 * the adapter on the UI thread.
 */
package ru.calririo.activity.rubrics;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.ArrayList;
import java.util.Date;

import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.adapters.ArticleAnnouncementAdapter;
import ru.calririo.api.WomanApiUtil;
import ru.calririo.db.DBHelper;
import ru.calririo.entity.Article;
import ru.calririo.entity.Rubric;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.UI.DialogHelper;
import ru.calririo.utils.UI.FontUtil;

public class RubricAnnouncementFragment extends BaseRubricContentFragment {
	private static final String TAG = RubricAnnouncementFragment.class.getSimpleName();

	private PullToRefreshListView articlesLV;
	private ArticleAnnouncementAdapter mAdapter;

	private DBHelper mDbHelper = DBHelper.getInstance();

	public static RubricAnnouncementFragment newInstance(Rubric rubric) {
		RubricAnnouncementFragment fragment = new RubricAnnouncementFragment();

		Bundle b = new Bundle();

		b.putSerializable(RUBRIC_KEY, rubric);

		fragment.setArguments(b);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.fragment_rubric_announcement,
				container, false);

		progress = res.findViewById(R.id.progress);

		articlesLV = (PullToRefreshListView) res.findViewById(R.id.content);

		TextView emptyTV = (TextView) res.findViewById(R.id.empty);
		emptyTV.setTypeface(FontUtil.getArialRegular());

		articlesLV.setEmptyView(emptyTV);

		// BOTH is set first so the proxy taken below styles both the header and footer loading
		// layouts before the mode is narrowed to pulls from the top.
		articlesLV.setMode(Mode.BOTH);

		ILoadingLayout proxy = articlesLV.getLoadingLayoutProxy();

		proxy.setLoadingDrawable(getResources().getDrawable(
				R.drawable.loading_big));
		proxy.setTextTypeface(FontUtil.getArialRegular());
		proxy.setTextColor(getResources().getColor(R.color.gray));
		proxy.setPullLabel(getString(R.string.pull_refresh_pull_label));
		proxy.setReleaseLabel(getString(R.string.pull_refresh_release_label));
		proxy.setRefreshingLabel(getString(R.string.pull_refresh_refreshing_label));
		
		articlesLV.setMode(Mode.PULL_FROM_START);

		articlesLV
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new GetContent(GetContent.FORCE).execute();
					}
				});

		articlesLV.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// setRefreshing below keeps isRefreshing true until onRefreshComplete runs in
				// onPostExecute, so this check stops a second page load from starting while one is
				// running.
				if (!articlesLV.isRefreshing()) {
					if (hasMoreContent()
							&& NetworkUtil.isNetworkAvailable()) {
						// MANUAL_REFRESH_ONLY turns off pulling while the page loads;
						// onPostExecute restores PULL_FROM_START after a NEXT load.
						articlesLV.setMode(Mode.MANUAL_REFRESH_ONLY);
						articlesLV.setRefreshing(false);
						new GetContent(GetContent.NEXT).execute();
					}
				}

			}
		});

		return res;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new ArticleAnnouncementAdapter(getActivity());

		articlesLV.setAdapter(mAdapter);

		articlesLV.setRefreshing(false);
		new GetContent(GetContent.FIRST).execute();

	}

	/**
	 * Modes: FIRST may be served from the database, FORCE always refetches and replaces, and NEXT
	 * fetches again and appends.
	 */
	private class GetContent
	extends
	AsyncTask<Void, Void, Boolean> {
		public static final int FIRST = 1;
		public static final int FORCE = 2;
		public static final int NEXT = 3;

		private Pair<ArrayList<Article>, ArrayList<Article>> content;
		private String mError;

		private int mMode;

		public GetContent(int mode) {
			// In offline mode a page request becomes a FIRST load, which clears the adapter, and
			// the list goes back to pulls from the top.
			if (mode == NEXT && WomanApp.getInstance().isOfflineMode()) {
				articlesLV.setMode(Mode.PULL_FROM_START);
				mMode = FIRST;
			} else {
				mMode = mode;
			}
		}

		@Override
		protected void onPreExecute() {
			// The central progress view appears only over an empty list; otherwise the
			// pull-to-refresh indicator shows the load.
			if (mAdapter.isEmpty())
				showLoading();
		}

		@Override
		protected Boolean doInBackground(Void... objects) {
			// сохраняем текущие параметры
			// в случае если пошло обновление, но бэк не ответил
			// нужно будет сбросить в старое состояние
			int loadedItemsCount = mRubric.getLoadedItemsCount();
			long loadStartTime = mRubric.getLoadStartTime();

			// Example: a FIRST load within CACHE_TIME of the last update skips the API, leaves
			// content null, and falls through to the database read below; FORCE and NEXT always
			// try the API.
			if (new Date().getTime() - mRubric.getLastUpdate() > Rubric.CACHE_TIME || mMode != FIRST) {
				// Full reloads reset the paging fields to count 0 and start time -1; NEXT keeps
				// the current position.
				if (mMode != NEXT) {
					mRubric.setLoadedItemsCount(0);
					mRubric.setLoadStartTime(-1);
				}
				try {
					content = WomanApiUtil.getRubricContent(mRubric);

					// Only full reloads drop the stored rows, so a NEXT batch is added beside the
					// earlier ones.
					if (mMode != NEXT)
						mDbHelper.deleteRubricContent(mRubric.getRubricId());
					mDbHelper.insertAnnouncement(mRubric.getRubricId(), content.second);
					mDbHelper.insertArticles(mRubric.getRubricId(), content.first);

					// A successful fetch ends offline mode, so later page requests are no longer
					// turned into FIRST.
					if (WomanApp.getInstance().isOfflineMode())
						WomanApp.getInstance().setOfflineMode(false);

					return true;
				} catch (WomanNetworkException e) {
					// Network and HTTP failures fall through to the cache read; API errors instead
					// stop with a message.
					Log.e(TAG, "WomanNetworkException", e);
				} catch (WomanApiException e) {
					Log.e(TAG, "WomanApiException", e);
					mError = e.getMessage();
					return false;
				} catch (PVHttpClientException e) {
					Log.e(TAG, "PVHttpClientException", e);
				}
			}

			// Restores the paging fields saved above and reads cached rows; a failed NEXT keeps
			// content null, so nothing is appended.
			if (content == null && mMode != NEXT) {
				mRubric.setLoadedItemsCount(loadedItemsCount);
				mRubric.setLoadStartTime(loadStartTime);
				content = new Pair<ArrayList<Article>, ArrayList<Article>>(
						mDbHelper.getArticles(mRubric.getRubricId()), mDbHelper.getAnnouncements(mRubric.getRubricId()));
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean res) {
			// Full reloads clear the list even when the task failed, leaving the empty view behind
			// the error dialog.
			if (mMode == FIRST || mMode == FORCE)
				mAdapter.clear();

			if (!res) {
				showError(mError);
			} else if (content != null) {
				if (content.first != null)
					mAdapter.addArticles(content.first);
				if (content.second != null)
				{
					mAdapter.addAnnouncements(content.second);
				}

				if(mMode == FIRST || mMode == FORCE)
					mAdapter.setAdsOffset(articlesLV);
			}

			articlesLV.onRefreshComplete();
			// Undoes the MANUAL_REFRESH_ONLY set before a page load, so pulling works again.
			if (mMode == NEXT)
				articlesLV.setMode(Mode.PULL_FROM_START);

			hideLoading();
		}
	}
	
	private void showError(String error) {
		DialogHelper.showErrorDialog(getActivity(), error);
	}
}
