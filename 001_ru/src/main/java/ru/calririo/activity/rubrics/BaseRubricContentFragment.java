/*
 * Base for the rubric content fragments: it reads the rubric from the fragment arguments on
 * creation and toggles a progress view, which each subclass must assign in onCreateView before
 * showLoading or hideLoading runs.
 */
package ru.calririo.activity.rubrics;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import ru.calririo.entity.Rubric;

public abstract class BaseRubricContentFragment extends Fragment {
	protected View progress;

	protected static final String RUBRIC_KEY = "rubirc_key";

	protected Rubric mRubric;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRubric = (Rubric) getArguments().getSerializable(RUBRIC_KEY);
	}

	protected void showLoading() {
		progress.setVisibility(View.VISIBLE);
	}

	protected void hideLoading() {
		progress.setVisibility(View.GONE);
	}

	protected boolean hasMoreContent() {
		return mRubric != null && mRubric.hasMoreContent();
	}
}
