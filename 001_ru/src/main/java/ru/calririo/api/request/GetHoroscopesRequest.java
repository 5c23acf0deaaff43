/*
 * Fetches the horoscope list without adding any query parameters of its own. It deserializes the
 * response's zodiacs array with a plain Gson instance once the meta block reports no errors.
 */
package ru.calririo.api.request;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;
import ru.calririo.entity.Horoscope;

public class GetHoroscopesRequest extends WomanBaseGetRequest<List<Horoscope>> {
	private static final String TAG = GetHoroscopesRequest.class.getSimpleName();

	public GetHoroscopesRequest() {
		super(ServerApiUrls.URL_WOMAN_API_GET_HOROSCOPES);
	}

	@Override
	protected List<Horoscope> parseJSON(JSONObject resultJSON)
			throws JSONException {
		List<Horoscope> horoscopes = null;
		JSONObject meta = resultJSON.getJSONObject("meta");
		parseJsonMeta(meta);
		if (!hasErrors()) {
			Gson gson = new Gson();
			JSONObject responseJO = resultJSON.getJSONObject("response");
			// The result is null, not an empty list, when meta reports errors or when zodiacs is
			// missing or null. Only the missing-array case is logged.
			if (responseJO.isNull("zodiacs")) {
				Log.e(TAG,
						"responseJO doesn't contains zodiacs, responseJO="
								+ responseJO);
			} else {
				horoscopes = gson.fromJson(
						responseJO.getJSONArray("zodiacs").toString(),
						new TypeToken<List<Horoscope>>() {
						}.getType());
			}
		}
		return horoscopes;
	}
}
