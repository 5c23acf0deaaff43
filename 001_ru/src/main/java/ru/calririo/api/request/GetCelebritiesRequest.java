/*
 * Fetches the celebrity list with a GET that adds no parameters of its own, mapping the response's
 * celebrities array to Celebrity objects with a plain Gson instance.
 */
package ru.calririo.api.request;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;
import ru.calririo.entity.Celebrity;

public class GetCelebritiesRequest extends WomanBaseGetRequest<List<Celebrity>> {

    private static final String TAG = GetCelebritiesRequest.class.getSimpleName();

    public GetCelebritiesRequest() {
        super(ServerApiUrls.URL_WOMAN_API_GET_CELEBRITIES);
    }

    @Override
    protected List<Celebrity> parseJSON(JSONObject resultJSON) throws JSONException {
        parseJsonMeta(resultJSON.getJSONObject("meta"));

        List<Celebrity> celebrityList = null;
        if (!hasErrors()) {
            Gson gson = new Gson();
            JSONObject responseJO = resultJSON.getJSONObject("response");
            // Null is returned both on meta errors and when celebrities is absent or JSON null;
            // only the latter is logged.
            if (responseJO.isNull("celebrities")) {
                Log.e(TAG, "responseJO doesn't contains celebrities, responseJO=" + responseJO);
            } else {
                celebrityList = gson.fromJson(responseJO.getJSONArray("celebrities").toString(),
                        new TypeToken<List<Celebrity>>() {
                        }.getType());
            }
        }

        return celebrityList;
    }

}
