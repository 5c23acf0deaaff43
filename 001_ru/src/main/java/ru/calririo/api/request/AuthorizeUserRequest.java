/*
 * Logs a user in by posting the login and a hash of the password, then builds a UserProfile from
 * the response. initParams fills the parameter list, and parseJSON reads the meta block first and
 * maps the profile only when no errors were reported, attaching the separate userToken field to
 * it.
 */
package ru.calririo.api.request;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;
import ru.calririo.entity.UserProfile;
import ru.calririo.utils.CryptUtils;

public class AuthorizeUserRequest extends WomanBasePostRequest<UserProfile> {

    private String mLogin;
    private String mPassword;

    public AuthorizeUserRequest(String login, String password) {
        super(ServerApiUrls.URL_WOMAN_API_AUTHORIZE_USER);

        mLogin = login;
        mPassword = password;
    }

    @Override
    protected void initParams() {
        mRequestParams.add(new BasicNameValuePair("login", mLogin));
        // Only the MD5 hash from CryptUtils goes into the parameters, never the plain password.
        mRequestParams.add(new BasicNameValuePair("password", CryptUtils.getMD5Hash(mPassword)));
        super.initParams();
    }

    @Override
    protected UserProfile parseJSON(JSONObject resultJSON) throws JSONException {
        parseJsonMeta(resultJSON.getJSONObject("meta"));

        UserProfile user = null;
        if (!hasErrors()) {
            JSONObject responseJO = resultJSON.getJSONObject("response");
            Gson gson = new Gson();
            // The token sits beside userProfile rather than inside it, so it is set on the object
            // after Gson has built it.
            user = gson.fromJson(responseJO.getJSONObject("userProfile").toString(), UserProfile.class);
            user.setUserToken(responseJO.getString("userToken"));
        }

        // Null when meta reported errors.
        return user;
    }
}
