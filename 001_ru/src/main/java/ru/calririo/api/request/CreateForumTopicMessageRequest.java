/*
 * Posts a message to a forum topic, optionally with a userpic and attached pictures, and returns
 * the userpic address the server sends back. Multipart posting is chosen in the constructor when a
 * file must be uploaded, and initParams then puts files into the multipart map and text fields
 * into the name-value list.
 */
package ru.calririo.api.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.welviria.httpclient.PVHttpClientConstants;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;
import ru.calririo.entity.ForumTopicMessageCreate;
import ru.calririo.entity.UserPicType;

public class CreateForumTopicMessageRequest extends WomanBasePostRequest<String> {

    private ForumTopicMessageCreate mMessage;

    public CreateForumTopicMessageRequest(ForumTopicMessageCreate message) {
        super(ServerApiUrls.URL_WOMAN_API_POST_FORUM_TOPIC_MESSAGE);

        mMessage = message;

        // Either a FILE userpic or at least one picture is enough to need multipart; a null pics
        // list counts the same as an empty one.
        if (mMessage.getUserpicType() == UserPicType.FILE
                || (mMessage.getPics() != null && !mMessage.getPics().isEmpty())) {
            setMethodType(PVHttpClientConstants.POST_MULTIPART_METHOD);
        }
    }

    @Override
    protected void initParams() {
        mRequestParams.add(new BasicNameValuePair("topicId", String.valueOf(mMessage.getTopicId())));
        mRequestParams.add(new BasicNameValuePair("username", mMessage.getUsername()));

        // userpicType and userpicSrc are sent only when a source is present; LINK sends the string
        // as a field, FILE attaches the file at that path.
        if (!TextUtils.isEmpty(mMessage.getUserpicSrc())) {
            mRequestParams.add(new BasicNameValuePair("userpicType", mMessage.getUserpicType().toString()));
            if (mMessage.getUserpicType() == UserPicType.LINK) {
                mRequestParams.add(new BasicNameValuePair("userpicSrc", mMessage.getUserpicSrc()));
            } else if (mMessage.getUserpicType() == UserPicType.FILE) {
                mRequestMultiPartParams.put("userpicSrc", new File(mMessage.getUserpicSrc()));
            }
        }

        mRequestParams.add(new BasicNameValuePair("text", mMessage.getText()));
        mRequestParams.add(new BasicNameValuePair("email", mMessage.getEmail()));
        mRequestParams.add(new BasicNameValuePair("signUpForUpdates", String.valueOf(mMessage.isSignUpForUpdates())));
        mRequestParams.add(new BasicNameValuePair("translitFlag", String.valueOf(mMessage.isTranslitFlag())));

        // Each picture path becomes its own part keyed by its index, so two paths give the keys
        // pic[0] and pic[1] in list order.
        List<String> pics = mMessage.getPics();
        if (pics != null && !pics.isEmpty()) {
            for (int i = 0; i < pics.size(); i++) {
                mRequestMultiPartParams.put(String.format("pic[%d]", i), new File(pics.get(i)));
            }
        }
        super.initParams();
    }

    @Override
    protected String parseJSON(JSONObject resultJSON) throws JSONException {
        parseJsonMeta(resultJSON.getJSONObject("meta"));

        // Only the userpic string is read; null is returned when meta reported errors, and a
        // response without userpic throws JSONException.
        String imageSrc = null;
        if (!hasErrors()) {
            JSONObject responseJO = resultJSON.getJSONObject("response");
            imageSrc = responseJO.getString("userpic");
        }
        return imageSrc;
    }
}
