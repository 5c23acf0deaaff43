/*
 * Adds common headers, parameters and a request signature to every JSON request, and reads the
 * status block of each response. execute rebuilds the parameter list on every call: it clears it,
 * then calls the overridable initParams, where subclasses add their own parameters and call this
 * version last, and only then sends the request. parseJsonMeta records the status code and message
 * that hasErrors reads, and clears stored authorization when the server asks for it.
 */
package ru.calririo.api.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.welviria.httpclient.exception.PVHttpClientException;
import com.welviria.httpclient.request.PVJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.WomanApp;
import ru.calririo.api.ServerApiUrls;
import ru.calririo.utils.CryptUtils;
import ru.calririo.utils.DeviceUtils;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.SettingsUtils;

public abstract class WomanBaseRequest<T> extends PVJSONRequest<T> {

    private static final int ERROR_AUTHORIZATION_FAILED = 400;
    private int errorCode;
    private String errorMessage;

    public WomanBaseRequest(String url, String method) {
        super(url, method);
        addHeader("User-Agent", NetworkUtil.getUserAgent());
        addHeader("AuthorId", DeviceUtils.getUUID());
    }

    @Override
    public T execute(HttpClient client) throws PVHttpClientException {
        // Clearing first stops repeated executions from piling up duplicate parameters.
        clearAllParams();
        initParams();
        return super.execute(client);
    }

    protected void initParams() {
        mRequestParams.add(new BasicNameValuePair("locale", "ru"));
        mRequestParams.add(new BasicNameValuePair("client_type", "android"));
        mRequestParams.add(new BasicNameValuePair("api_version", ServerApiUrls.API_VERSION));
        String userToken = SettingsUtils.getUserToken(WomanApp.getInstance());
        if (!TextUtils.isEmpty(userToken)) {
            mRequestParams.add(new BasicNameValuePair("userToken", userToken));
        }
        // Signature: MD5 of sorted name/value pairs followed by the shared salt
        NetworkUtil.sortNameValuePairs(mRequestParams);
        StringBuilder sign = new StringBuilder();
        for (NameValuePair param : mRequestParams) {
            sign.append(param.getName()).append(param.getValue());
        }
        // Example: sorted pairs a=1 and b=2 give "a1b2" followed by this constant. The
        // request_sign pair is appended after the loop, so it is not part of what it signs.
        sign.append("REQUEST_SIGN_SALT");
        mRequestParams.add(new BasicNameValuePair("request_sign", CryptUtils.getMD5Hash(sign.toString())));
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * errorCode stays 0 until parseJsonMeta runs, so this reports an error before any response has
     * been parsed.
     */
    public boolean hasErrors() {
        return errorCode != 200;
    }

    protected void parseJsonMeta(JSONObject meta) throws JSONException {
        errorCode = meta.getInt("code");
        errorMessage = meta.getString("message");
        boolean needRemoveAuth = false;
        if (meta.has("deleteUserToken")) {
            needRemoveAuth = meta.getBoolean("deleteUserToken");
        }
        // Either a 400 code or a true deleteUserToken flag clears the saved user authorization.
        // The flag counts as false when the key is absent.
        if (errorCode == ERROR_AUTHORIZATION_FAILED || needRemoveAuth) {
            SettingsUtils.deleteUserAuth(WomanApp.getInstance());
        }
    }

}
