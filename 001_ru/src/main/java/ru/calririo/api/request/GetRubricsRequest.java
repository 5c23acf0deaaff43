/*
 * Downloads the rubric tree and returns it as a list of top-level rubrics. When the meta block has
 * a lastModified value that parses, the stored rubric order is cleared and the new date is
 * recorded in the application. Rubrics are deserialized with a RubricType adapter. setParent then
 * walks the tree recursively: it links each rubric to its parent, computes a combined rubricId,
 * and inserts a synthetic "all" entry at the head of each child list except under contest rubrics.
 */
package ru.calririo.api.request;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.api.ServerApiUrls;
import ru.calririo.api.gson.RubricTypeSerializer;
import ru.calririo.entity.Rubric;
import ru.calririo.entity.RubricType;
import ru.calririo.utils.SettingsUtils;

public class GetRubricsRequest extends WomanBaseGetRequest<ArrayList<Rubric>> {
	private static final String TAG = GetRubricsRequest.class.getSimpleName();

	public GetRubricsRequest() {
		super(ServerApiUrls.URL_WOMAN_API_GET_RUBRICS);
	}

	@Override
	protected ArrayList<Rubric> parseJSON(JSONObject resultJSON)
			throws JSONException {
		ArrayList<Rubric> rubrics = null;
		JSONObject meta = resultJSON.getJSONObject("meta");
		parseJsonMeta(meta);
		if (!hasErrors()) {
			if (meta.has("lastModified")) {
				String lastModifiedDateStr = meta.getString("lastModified");
				// The format is day.month.year hours:minutes. A value that does not parse is
				// logged, and both the stored order and the date stay as they were.
				SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				try {
					Date lastModifiedDate = df.parse(lastModifiedDateStr);
					// The stored order is removed only after the date has parsed successfully.
					SettingsUtils.removeRubricatorOrder(WomanApp.getInstance());
					WomanApp.getInstance().setLastModifiedDate(lastModifiedDate);
				} catch (ParseException e) {
					Log.e(TAG, "Error parsing last modified date", e);
				}
			}
			Gson gson = new GsonBuilder().registerTypeAdapter(RubricType.class,
					new RubricTypeSerializer()).create();
			JSONObject responseJO = resultJSON.getJSONObject("response");
			if (responseJO.isNull("rubrics")) {
				Log.e(TAG,
						"responseJO doesn't contains rubrics, responseJO="
								+ responseJO);
			} else {
				rubrics = gson.fromJson(responseJO.getJSONArray("rubrics")
						.toString(), new TypeToken<ArrayList<Rubric>>() {
				}.getType());
				setParent(null, rubrics);
			}
		}
		return rubrics;
	}

	/**
	 * The top-level call passes a null parent, so no "all" entry is added at the root. A null list
	 * ends the recursion.
	 */
	private void setParent(Rubric parent, ArrayList<Rubric> rubrics) {
		if (rubrics != null) { 
			// The synthetic entry has id -1 and takes the parent's rubricId and type. It is added
			// before the loop, so the loop sets its parent too.
			if (parent != null && parent.getType() != RubricType.CONTEST) {
				Rubric allChild = new Rubric();
				allChild.setRubrics(null);
				allChild.setName(WomanApp.getInstance().getResources().getString(R.string.rubrics_all));
				allChild.setId(-1);
				allChild.setRubricId(parent.getRubricId());
				allChild.setType(parent.getType());
				rubrics.add(0, allChild);
			}
			for (Rubric rubric : rubrics) {
				rubric.setParent(parent);
				// rubricId is id*10 plus the type value; for example, id 7 with type value 2 gives
				// 72. The -1 check keeps the inherited rubricId of the synthetic "all" entry.
				if (rubric.getId() != -1) {
					rubric.setRubricId(rubric.getId() * 10
							+ rubric.getType().getValue());
				}
				if (rubric.hasSubRubrics()) {
					setParent(rubric, rubric.getRubrics());
				}
			}
		}
	}
}
