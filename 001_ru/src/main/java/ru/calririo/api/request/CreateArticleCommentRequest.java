/*
 * Posts a new comment on an entity such as an article and returns the created ArticleComment
 * parsed from the response. The constructor chooses multipart posting when the userpic is a local
 * file, and initParams then puts that file into the multipart map while every other field goes
 * into the plain name-value list. parseJSON maps the returned comment with Gson, using
 * UTCDateDeserializer so its Date fields are read as UTC.
 */
package ru.calririo.api.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.welviria.httpclient.PVHttpClientConstants;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;
import ru.calririo.api.gson.UTCDateDeserializer;
import ru.calririo.entity.ArticleComment;
import ru.calririo.entity.ArticleCommentCreate;
import ru.calririo.entity.UserPicType;

public class CreateArticleCommentRequest extends WomanBasePostRequest<ArticleComment> {

    private ArticleCommentCreate mComment;

    public CreateArticleCommentRequest(ArticleCommentCreate comment) {
        super(ServerApiUrls.URL_WOMAN_API_POST_ARTICLE_COMMENT);

        mComment = comment;

        // Multipart is chosen from the userpic type alone, so a FILE type with an empty source
        // still posts multipart but adds no file part.
        if (mComment.getUserpicType() == UserPicType.FILE) {
            setMethodType(PVHttpClientConstants.POST_MULTIPART_METHOD);
        }
    }

    @Override
    protected void initParams() {
        mRequestParams.add(new BasicNameValuePair("entityId", String.valueOf(mComment.getEntityId())));
        mRequestParams.add(new BasicNameValuePair("entityType", String.valueOf(mComment.getEntityType())));
        mRequestParams.add(new BasicNameValuePair("username", mComment.getUsername()));

        // userpicType and userpicSrc are sent only when a source is present; LINK sends the string
        // as a field, while FILE attaches the file at that path under the same key.
        if (!TextUtils.isEmpty(mComment.getUserpicSrc())) {
            mRequestParams.add(new BasicNameValuePair("userpicType", mComment.getUserpicType().toString()));
            if (mComment.getUserpicType() == UserPicType.LINK) {
                mRequestParams.add(new BasicNameValuePair("userpicSrc", mComment.getUserpicSrc()));
            } else if (mComment.getUserpicType() == UserPicType.FILE) {
                mRequestMultiPartParams.put("userpicSrc", new File(mComment.getUserpicSrc()));
            }
        }

        // The remaining fields are sent on every request; the two booleans go as the strings true
        // or false.
        mRequestParams.add(new BasicNameValuePair("text", mComment.getText()));
        mRequestParams.add(new BasicNameValuePair("email", mComment.getEmail()));
        mRequestParams.add(new BasicNameValuePair("signUpForUpdates", String.valueOf(mComment.isSignUpForUpdates())));
        mRequestParams.add(new BasicNameValuePair("translitFlag", String.valueOf(mComment.isTranslitFlag())));
        super.initParams();
    }

    @Override
    protected ArticleComment parseJSON(JSONObject resultJSON) throws JSONException {
        parseJsonMeta(resultJSON.getJSONObject("meta"));

        ArticleComment comment = null;
        if (!hasErrors()) {
            JSONObject responseJO = resultJSON.getJSONObject("response");
            JSONObject commentJO = responseJO.getJSONObject("comment");
            // Registering UTCDateDeserializer makes every Date field of the comment parse with the
            // server format in UTC.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new UTCDateDeserializer())
                    .create();
            comment = gson.fromJson(commentJO.toString(), ArticleComment.class);
        }
        // Null when meta reported errors.
        return comment;
    }
}
