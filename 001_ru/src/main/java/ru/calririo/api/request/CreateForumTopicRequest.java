/*
 * Creates a forum topic with a title, text, optional rubric, userpic and attached pictures, and
 * returns the userpic address the server sends back. The constructor switches to multipart posting
 * when a file must be uploaded; initParams then splits files into the multipart map and text
 * fields into the name-value list.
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
import ru.calririo.entity.ForumTopicCreate;
import ru.calririo.entity.UserPicType;

public class CreateForumTopicRequest extends WomanBasePostRequest<String> {

    private ForumTopicCreate mTopic;

    public CreateForumTopicRequest(ForumTopicCreate topic) {
        super(ServerApiUrls.URL_WOMAN_API_POST_FORUM_TOPIC);

        mTopic = topic;

        // Either a FILE userpic or at least one picture is enough to need multipart; a null pics
        // list counts the same as an empty one.
        if (mTopic.getUserpicType() == UserPicType.FILE
                || (mTopic.getPics() != null && !mTopic.getPics().isEmpty())) {
            setMethodType(PVHttpClientConstants.POST_MULTIPART_METHOD);
        }
    }

    @Override
    protected void initParams() {
        // -1 marks no rubric, and then rubricId is left out of the request entirely.
        if (mTopic.getRubricId() != -1) {
            mRequestParams.add(new BasicNameValuePair("rubricId", String.valueOf(mTopic.getRubricId())));
        }
        mRequestParams.add(new BasicNameValuePair("username", mTopic.getUsername()));

        // userpicType and userpicSrc are sent only when a source is present; LINK sends the
        // string, FILE attaches the file at that path.
        if (!TextUtils.isEmpty(mTopic.getUserpicSrc())) {
            mRequestParams.add(new BasicNameValuePair("userpicType", mTopic.getUserpicType().toString()));
            if (mTopic.getUserpicType() == UserPicType.LINK) {
                mRequestParams.add(new BasicNameValuePair("userpicSrc", mTopic.getUserpicSrc()));
            } else if (mTopic.getUserpicType() == UserPicType.FILE) {
                mRequestMultiPartParams.put("userpicSrc", new File(mTopic.getUserpicSrc()));
            }
        }

        mRequestParams.add(new BasicNameValuePair("title", mTopic.getTitle()));
        mRequestParams.add(new BasicNameValuePair("text", mTopic.getText()));
        mRequestParams.add(new BasicNameValuePair("email", mTopic.getEmail()));
        mRequestParams.add(new BasicNameValuePair("signUpForUpdates", String.valueOf(mTopic.isSignUpForUpdates())));
        mRequestParams.add(new BasicNameValuePair("translitFlag", String.valueOf(mTopic.isTranslitFlag())));

        // Each picture path becomes its own part keyed by its index, so three paths give pic[0],
        // pic[1] and pic[2] in list order.
        List<String> pics = mTopic.getPics();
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

        // Null is returned when meta reported errors, and a response without userpic throws
        // JSONException.
        String imageSrc = null;
        if (!hasErrors()) {
            JSONObject responseJO = resultJSON.getJSONObject("response");
            imageSrc = responseJO.getString("userpic");
        }

        return imageSrc;
    }
}
