/*
 * Lets the user reorder rubrics by dragging and mark them by tapping, then saves the order.
 * onCreate builds the adapter from the app's rubric list together with the saved order, and
 * finishes the screen if there are no rubrics. The drop listener moves an item by removing it and
 * inserting it at the target, and a tap calls adapter.check. onPause writes the adapter's order
 * back through SettingsUtils, so the changes are stored whenever the screen leaves the foreground.
 */
package ru.calririo.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.activity.BaseActivity;
import ru.calririo.adapters.RubricatorSettingsAdapter;
import ru.calririo.entity.Rubric;
import ru.calririo.exceptions.NoRubricsException;
import ru.calririo.utils.SettingsUtils;
import ru.calririo.utils.UI.FontUtil;

public class SettingsRubricatorActivity extends BaseActivity {
	private DragSortListView mRubricsDSLV;

	private RubricatorSettingsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_rubricator);

		TextView titleTV = (TextView) findViewById(R.id.screen_title);
		titleTV.setTypeface(FontUtil.getGeorgiaRegular());

		try {
			// The rubrics go in as a new ArrayList, so removes and inserts made through the
			// adapter cannot reach the list held by the app.
			adapter = new RubricatorSettingsAdapter(this,
					new ArrayList<Rubric>(WomanApp.getInstance().getRubrics()),
					SettingsUtils.getRubricatorOrder(this));
		} catch (NoRubricsException e) {
			// Closes the screen when there are no rubrics; adapter stays null in that case.
			finish();
		}

		mRubricsDSLV = (DragSortListView) findViewById(R.id.list);
		mRubricsDSLV.setAdapter(adapter);
		mRubricsDSLV.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// Dropping an item back where it started does nothing. For from 1 and to 3, the
				// item is removed at index 1, the items after it shift down by one, and the item
				// is inserted at index 3.
				if (from != to) {
					Rubric item = adapter.getItem(from);
					adapter.remove(item);
					adapter.insert(item, to);
				}
			}
		});
		mRubricsDSLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.check(position);
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// No adapter when rubrics could not be loaded
		if (adapter != null) {
			SettingsUtils.saveRubricatorOrder(this, adapter.getRubricatorOrder());
		}
	}

	public static void showActivity(Context context) {
		Intent create = new Intent(context, SettingsRubricatorActivity.class);
		context.startActivity(create);
	}
}
