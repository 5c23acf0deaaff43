/*
 * Fetches a forum topic's messages and returns them with the topic's first message at index 0. The
 * request asks either for a page of the topic or for the page that holds a given message.
 * initParams builds the query from the topic and the optional message id, then hands over to the
 * base request. parseJSON parses the meta block first and reads the response body only when
 * hasErrors reports none. It then writes the server's page count back into the shared ForumTopic.
 */
package ru.calririo.api.request;

import android.util.Log;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calririo.api.ServerApiUrls;
import ru.calririo.api.gson.UTCDateDeserializer;
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.ForumTopicFirstMessage;
import ru.calririo.entity.ForumTopicMessage;

public class GetForumTopicMessagesRequest extends WomanBaseGetRequest<List<ForumTopicMessage>> {
	private static final String TAG = GetForumTopicMessagesRequest.class
			.getSimpleName();

	/**
	 * Owned by the caller and changed in place: parseJSON sets its max page, so the caller sees
	 * the new page count after the request.
	 */
	private ForumTopic topic;
	private Integer messageId;

	public GetForumTopicMessagesRequest(ForumTopic topic) {
		super(ServerApiUrls.URL_WOMAN_API_GET_FORUM_TOPIC_MESSAGES);
		this.topic = topic;
	}

	public GetForumTopicMessagesRequest(ForumTopic topic, Integer messageId) {
		super(ServerApiUrls.URL_WOMAN_API_GET_FORUM_TOPIC_MESSAGES);
		this.topic = topic;
		this.messageId = messageId;
	}

	@Override
	protected void initParams() {
		mRequestParams.add(new BasicNameValuePair("topicId", String
				.valueOf(topic.getId())));
		// Without a message id the query pages by the topic's current page and period. With one,
		// only the message id is sent and page and period are left out.
		if (messageId == null) {
			mRequestParams.add(new BasicNameValuePair("page", String
					.valueOf(topic.getCurrentPage())));
			mRequestParams.add(new BasicNameValuePair("period", String
					.valueOf(topic.getPeriod().getValue())));
		} else {
			mRequestParams.add(new BasicNameValuePair("messageId", String
					.valueOf(messageId)));
		}
		super.initParams();
	}

	@Override
	protected List<ForumTopicMessage> parseJSON(JSONObject resultJSON)
			throws JSONException {
		List<ForumTopicMessage> messages = null;
		parseJsonMeta(resultJSON.getJSONObject("meta"));
		if (!hasErrors()) {
			JSONObject responseJO = resultJSON.getJSONObject("response");
			// When firstMessage is missing or null the result is null rather than an empty list,
			// even if a messages array is present.
			if (responseJO.isNull("firstMessage")) {
				Log.e(TAG,
						"responseJO doesn't contains firstMessage, responseJO="
								+ responseJO);
			} else {
				Gson gson = new GsonBuilder().registerTypeAdapter(Date.class,
						new UTCDateDeserializer()).create();
				if (!responseJO.isNull("messages")) {
					messages = gson.fromJson(responseJO.getJSONArray("messages")
							.toString(),
							new TypeToken<List<ForumTopicMessage>>() {
							}.getType());
				}
				// Ensures there is a list to insert into when the messages array is absent or
				// null, so a topic with only its first message returns a one-element list.
				if (messages == null) {
					messages = new ArrayList<ForumTopicMessage>();
				}
				ForumTopicFirstMessage message = gson.fromJson(
						responseJO.getJSONObject("firstMessage").toString(),
						ForumTopicFirstMessage.class);
				// The title is copied from the topic onto the first message before it is inserted,
				// so it heads the list. For example, 20 parsed messages become 21, with the first
				// message at index 0 and the others shifted by one.
				message.setTitle(topic.getTitle());
				messages.add(0, message);
				// The page count is optional; when it is absent the topic keeps its previous max
				// page.
				if (!responseJO.isNull("pages")) {
					topic.setMaxPage(responseJO.getInt("pages"));
				}
			}
		}
		return messages;
	}
}
