/*
 * Fetches the list of default avatar sources with a GET that adds no parameters of its own,
 * mapping the response's avatars array to a list of strings.
 */
package ru.calririo.api.request;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;

public class GetDefaultAvatarsRequest extends WomanBaseGetRequest<List<String>> {

    private static final String TAG = GetDefaultAvatarsRequest.class.getSimpleName();

    public GetDefaultAvatarsRequest() {
        super(ServerApiUrls.URL_WOMAN_API_GET_DEFAULT_AVATARS);
    }

    @Override
    protected List<String> parseJSON(JSONObject resultJSON) throws JSONException {
        parseJsonMeta(resultJSON.getJSONObject("meta"));

        List<String> avatarsSrcList = null;
        if (!hasErrors()) {
            JSONObject responseJO = resultJSON.getJSONObject("response");
            // Null is returned both on meta errors and when avatars is absent or JSON null; only
            // the latter is logged.
            if (responseJO.isNull("avatars")) {
                Log.e(TAG, "responseJO doesn't contains avatars, responseJO=" + responseJO);
            } else {
                Gson gson = new Gson();
                avatarsSrcList = gson.fromJson(responseJO.getJSONArray("avatars").toString(),
                        new TypeToken<List<String>>() {}.getType());
            }
        }

        return avatarsSrcList;
    }
}
