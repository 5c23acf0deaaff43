package ru.calririo.activity.rubrics;

import android.os.Bundle;

import ru.calririo.entity.Rubric;

/**
 * Fallback content of a rubric of any other type: its article list.
 */
public class RubricContentFragment extends RubricArticleListFragment {

	public static RubricContentFragment newInstance(Rubric rubric) {
		RubricContentFragment fragment = new RubricContentFragment();

		Bundle b = new Bundle();

		b.putSerializable(RUBRIC_KEY, rubric);

		fragment.setArguments(b);

		return fragment;
	}
}
