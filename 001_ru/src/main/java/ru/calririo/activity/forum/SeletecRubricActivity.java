/*
 * Lets the user pick a forum rubric by walking a rubric tree and returns the chosen rubric to the
 * caller as an activity result. The starting rubric must be a forum rubric; on first start the ids
 * of it and each of its ancestors are collected and given to the adapter as the selected ids. The
 * current rubric and those ids are saved across recreation. navigateToRubric decides which level
 * is listed and initAdapter shows that level's header and children; tapping an item with children
 * goes one level down, while tapping a leaf ends the screen with that rubric.
 */
package ru.calririo.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.calririo.R;
import ru.calririo.adapters.SelectRubricAdapter;
import ru.calririo.entity.Rubric;
import ru.calririo.entity.RubricType;

public class SeletecRubricActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String KEY_RUBRIC = "rubric";
	public static final String KEY_SELECTED_RUBRIC = "selectedids";

	private ListView mRubricsLV;
	private ImageView mLogoIV;
	private TextView mRubricNameTV;
	private SelectRubricAdapter mAdapter;
	private Rubric mRubric;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum_topic_create_selectrubric);

		ArrayList<Integer> selectedId = new ArrayList<Integer>();
		// The restored path trusts the saved rubric and skips the null and type checks done for
		// the intent.
		if (savedInstanceState != null) {
			mRubric = (Rubric) savedInstanceState.getSerializable(KEY_RUBRIC);
			selectedId = savedInstanceState
					.getIntegerArrayList(KEY_SELECTED_RUBRIC);
		} else {
			if (getIntent().getExtras() != null
					&& getIntent().getExtras().containsKey(KEY_RUBRIC)) {
				mRubric = (Rubric) getIntent().getExtras().getSerializable(
						KEY_RUBRIC);
			}
			if (mRubric == null) {
				throw new IllegalArgumentException("rubric not passed");
			}
			if (mRubric.getType() != RubricType.FORUM) {
				throw new IllegalArgumentException(
						"rubric must be a forum rurbric");
			}
			// Собираем цепочку рубрик
			Rubric rubric = mRubric;
			// The do-while always adds the starting rubric, then walks up to the root; for a chain
			// A > B > C starting at C the list is [C, B, A].
			do {
				selectedId.add(rubric.getId());
				rubric = rubric.getParent();
			} while (rubric != null);
		}

		mAdapter = new SelectRubricAdapter(this, selectedId);

		mRubricsLV = (ListView) findViewById(R.id.lv_rubrics);
		mRubricsLV.setAdapter(mAdapter);
		mRubricsLV.setOnItemClickListener(this);

		mLogoIV = (ImageView) findViewById(R.id.logo);
		mRubricNameTV = (TextView) findViewById(R.id.rubric_name);

		findViewById(R.id.btn_back).setOnClickListener(this);

		navigateToRubric(mRubric);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_RUBRIC, mRubric);
		outState.putIntegerArrayList(KEY_SELECTED_RUBRIC,
				mAdapter.getSelectedId());
	}

	@Override
	public void onItemClick(AdapterView<?> adapView, View v, int position,
			long id) {
		Rubric rubric = mAdapter.getItem(position);
		if (rubric.hasSubRubrics()) {
			navigateToRubric(rubric);
		} else {
			// The incoming intent is reused as the result, so its KEY_RUBRIC extra is overwritten
			// with the chosen rubric.
			Intent result = getIntent();
			// An item whose id is -1 is not returned itself; its parent is returned in its place.
			if (rubric.getId() == -1) {
				rubric = rubric.getParent();
			}
			result.putExtra(KEY_RUBRIC, rubric);
			setResult(Activity.RESULT_OK, result);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Back closes the screen when the current rubric has no parent or its parent is not a
			// forum rubric; otherwise it moves up one level.
			if (mRubric.getParent() == null
					|| mRubric.getParent().getType() != RubricType.FORUM)
				finish();
			else
				navigateToRubric(mRubric.getParent());
			break;
		}
	}

	private void navigateToRubric(Rubric rubric) {
		// A leaf that is not a top-level rubric and whose parent is a forum rubric is not listed
		// itself; the walk moves to the parent, so starting at a leaf shows it among its siblings.
		if (rubric != null && rubric.isParent() == false
				&& !rubric.hasSubRubrics()
				&& rubric.getParent().getType() == RubricType.FORUM) {
			navigateToRubric(rubric.getParent());
		} else {
			mRubric = rubric;
			initAdapter();
		}
	}

	private void initAdapter() {
		// Top level (or no rubric) shows the logo; any lower level hides it and shows the rubric's
		// name instead.
		if (mRubric == null || mRubric.isParent()) {
			mLogoIV.setVisibility(View.VISIBLE);
			mRubricNameTV.setVisibility(View.GONE);
		} else {
			mLogoIV.setVisibility(View.GONE);
			mRubricNameTV.setVisibility(View.VISIBLE);
			mRubricNameTV.setText(mRubric.getName());
		}
		// Clearing first makes the list show only the new level's children rather than adding them
		// after the old ones.
		mAdapter.clear();
		mAdapter.addAll(mRubric.getRubrics());
	}

	/**
	 * Открывает окно выбора форумной рубрики
	 * 
	 * @param rubric
	 *            - текущая форумная рубрика (не может быть null)
	 */
	public static void showActivityForResult(Activity act, Rubric rubric,
			int requestCode) {
		// These are the same checks onCreate runs on the intent extra, made here so the failure
		// happens before the screen starts.
		if (rubric == null) {
			throw new IllegalArgumentException("rubric can't be null");
		}
		if (rubric.getType() != RubricType.FORUM) {
			throw new IllegalArgumentException("rubric must be a forum rubric");
		}
		Intent select = new Intent(act, SeletecRubricActivity.class);
		select.putExtra(KEY_RUBRIC, rubric);
		act.startActivityForResult(select, requestCode);
	}

}
