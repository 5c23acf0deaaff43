/*
 * Fetches application parameters with a GET that describes the app and the device: app name and
 * version, OS and its version, device model and vendor, and screen size in pixels. The whole
 * response object is mapped onto AppParams with a plain Gson instance, and null is returned when
 * meta reports errors.
 */
package ru.calririo.api.request;

import android.graphics.Point;
import android.os.Build;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.R;
import ru.calririo.WomanApp;
import ru.calririo.api.ServerApiUrls;
import ru.calririo.entity.AppParams;
import ru.calririo.utils.UI.UIHelper;

public class GetAppParams extends WomanBaseGetRequest<AppParams> {

    public GetAppParams() {
        super(ServerApiUrls.URL_WOMAN_API_GET_APP_PARAMS);
    }

    @Override
    protected void initParams() {
        WomanApp application = WomanApp.getInstance();
        // Screen size x is sent as displayWidth and y as displayHeight.
        Point screenSize = UIHelper.getScreenSize(application);

        mRequestParams.add(new BasicNameValuePair("app", application.getString(R.string.app_name)));
        mRequestParams.add(new BasicNameValuePair("appVersion", application.getVersionName()));
        // os is always the literal android; osVersion is the user-visible release string from
        // Build.VERSION.RELEASE.
        mRequestParams.add(new BasicNameValuePair("os", "android"));
        mRequestParams.add(new BasicNameValuePair("osVersion", Build.VERSION.RELEASE));
        mRequestParams.add(new BasicNameValuePair("deviceModel", Build.MODEL));
        mRequestParams.add(new BasicNameValuePair("deviceVendor", Build.MANUFACTURER));
        mRequestParams.add(new BasicNameValuePair("displayHeight", String.valueOf(screenSize.y)));
        mRequestParams.add(new BasicNameValuePair("displayWidth", String.valueOf(screenSize.x)));

        super.initParams();
    }

    @Override
    protected AppParams parseJSON(JSONObject resultJSON) throws JSONException {

        parseJsonMeta(resultJSON.getJSONObject("meta"));

        AppParams appParams = null;
        if (!hasErrors()) {
            JSONObject responseJO = resultJSON.getJSONObject("response");
            Gson gson = new Gson();
            // The response object itself, not a nested field, is mapped, so AppParams field names
            // must match its top-level keys.
            appParams = gson.fromJson(responseJO.toString(), AppParams.class);
        }

        return appParams;
    }
}
