/*
 * Wraps each server action in a static, blocking call. Every public method except logout follows
 * one pattern: checkNetwork throws WomanNetworkException when no network is available, a request
 * object is built from the arguments, and the PVHttpClientManager singleton executes it and
 * returns the parsed result. Only after execution is the request asked whether the server reported
 * an error; if so, that error is rethrown as WomanApiException with the server's message and code.
 * Client failures surface as PVHttpClientException, while logout runs on its own thread and clears
 * the saved auth afterwards.
 */
package ru.calririo.api;

import android.util.Pair;

import com.welviria.httpclient.PVHttpClientManager;
import com.welviria.httpclient.exception.PVHttpClientException;

import java.util.ArrayList;
import java.util.List;

import ru.calririo.WomanApp;
import ru.calririo.api.request.AuthorizeUserRequest;
import ru.calririo.api.request.ComplainArticleCommentRequest;
import ru.calririo.api.request.ComplainForumMessageRequest;
import ru.calririo.api.request.CreateArticleCommentRequest;
import ru.calririo.api.request.CreateForumTopicMessageRequest;
import ru.calririo.api.request.CreateForumTopicRequest;
import ru.calririo.api.request.GetAppParams;
import ru.calririo.api.request.GetArticleCommentsRequest;
import ru.calririo.api.request.GetArticleGalleryRequest;
import ru.calririo.api.request.GetCelebritiesRequest;
import ru.calririo.api.request.GetDefaultAvatarsRequest;
import ru.calririo.api.request.GetForumTopicMessagesRequest;
import ru.calririo.api.request.GetForumTopicsRequest;
import ru.calririo.api.request.GetHoroscopesRequest;
import ru.calririo.api.request.GetRubricContentRequest;
import ru.calririo.api.request.GetRubricsRequest;
import ru.calririo.api.request.LogoutRequest;
import ru.calririo.api.request.SearchArticlesByKeywordRequest;
import ru.calririo.api.request.SearchArticlesByTagRequest;
import ru.calririo.api.request.SearchMessagesByKeywordRequest;
import ru.calririo.api.request.SearchTopicsByKeywordRequest;
import ru.calririo.entity.AppParams;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleComment;
import ru.calririo.entity.ArticleCommentCreate;
import ru.calririo.entity.ArticlePhoto;
import ru.calririo.entity.ArticleTag;
import ru.calririo.entity.Celebrity;
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.ForumTopicCreate;
import ru.calririo.entity.ForumTopicMessage;
import ru.calririo.entity.ForumTopicMessageCreate;
import ru.calririo.entity.Horoscope;
import ru.calririo.entity.MessageSearchResult;
import ru.calririo.entity.Rubric;
import ru.calririo.entity.Search;
import ru.calririo.entity.UserProfile;
import ru.calririo.exceptions.WomanApiException;
import ru.calririo.exceptions.WomanNetworkException;
import ru.calririo.utils.NetworkUtil;
import ru.calririo.utils.SettingsUtils;

/**
 * The class holds no state. Every call creates a fresh request object, so calls share nothing but
 * the client singleton. Apart from logout, every method executes its request on the calling thread
 * and waits for the result.
 */
public class WomanApiUtil {
	
	/**
	 * Sends the login and password and returns the profile parsed from the response. The error
	 * check must follow executeRequest because the request records server errors on itself rather
	 * than throwing, so the profile is returned only once hasErrors is false.
	 */
	public static UserProfile authorizeUser(String login, String password) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		final AuthorizeUserRequest request = new AuthorizeUserRequest(login, password);
		final UserProfile userProfile = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return userProfile;
	}
	
	/**
	 * Returns at once, without checking the network or reporting any outcome. The request runs on
	 * a new background thread, a PVHttpClientException is printed and swallowed, and the saved
	 * auth is deleted afterwards whether or not the server call succeeded.
	 */
	public static void logout(){
		// The request is built on the calling thread and captured by the anonymous Runnable, which
		// requires it to be final or effectively final.
		final LogoutRequest request = new LogoutRequest();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PVHttpClientManager.getInstance().executeRequest(request);
				} catch (PVHttpClientException e) {
					e.printStackTrace();
				}
				// This sits after the try/catch, so it runs even when the request failed. It
				// passes the application instance as context, not anything from the caller.
				SettingsUtils.deleteUserAuth(WomanApp.getInstance());
			}
		}).start();
	}
	
	/**
	 * Sends the comment id and complaint text, and returns the Boolean the request parses as this
	 * method's boolean.
	 */
	public static boolean complainArticleComment(int commentId, String complaintText) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		ComplainArticleCommentRequest request = new ComplainArticleCommentRequest(commentId, complaintText);
		Boolean res = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return res;
	}
	
	public static List<String> getDefaultAvatars() throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		GetDefaultAvatarsRequest request = new GetDefaultAvatarsRequest();
		List<String> defaultAvatars = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return defaultAvatars;
	}
	
	public static ArrayList<Rubric> getRubrics() throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		final GetRubricsRequest request = new GetRubricsRequest();
		final ArrayList<Rubric> rubrics = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}

		return rubrics;
	}
	
	/**
	 * Returns the two article lists parsed for the rubric as one Pair; GetRubricContentRequest
	 * decides which list goes in which slot.
	 */
	public static Pair<ArrayList<Article>, ArrayList<Article>> getRubricContent(Rubric rubric) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		final GetRubricContentRequest request = new GetRubricContentRequest(rubric);
		final Pair<ArrayList<Article>, ArrayList<Article>> rubricContent = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}

		return rubricContent;
	}
	
	public static List<Horoscope> getHoroscopes() throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		final GetHoroscopesRequest request = new GetHoroscopesRequest();
		final List<Horoscope> horoscopes = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		
		return horoscopes;
	}
	
	/**
	 * The article id goes into the request as a plain int, and the photos come back as the list of
	 * ArticlePhoto parsed by the request.
	 */
	public static List<ArticlePhoto> getArticleGallery(int articleId) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		final GetArticleGalleryRequest request = new GetArticleGalleryRequest(articleId);
		final List<ArticlePhoto> photos = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		
		return photos;
	}
	
	public static List<ArticleComment> getArticleComments(Article article) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		final GetArticleCommentsRequest request = new GetArticleCommentsRequest(article);
		final List<ArticleComment> comments = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		
		return comments;
	}
	
	/**
	 * Sends the comment built in ArticleCommentCreate and returns the ArticleComment parsed from
	 * the server's reply, a different type from the input.
	 */
	public static ArticleComment postArticleComment(ArticleCommentCreate comment) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		final CreateArticleCommentRequest request = new CreateArticleCommentRequest(comment);
		final ArticleComment postedComment = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		
		return postedComment;
	}
	
	/**
	 * Unlike the other getters, this one post-processes the list after the error check. An empty
	 * first or last name is replaced by a single space: for example, first name "" with last name
	 * "Ivanova" comes back as " " and "Ivanova". Non-empty names are left as they are.
	 */
	public static List<Celebrity> getCelebrities() throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		GetCelebritiesRequest request = new GetCelebritiesRequest();
		List<Celebrity> celebrities = PVHttpClientManager.getInstance().executeRequest(request);

		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		
		// The loop changes the same Celebrity objects held in the returned list, in place.
		for (int i = 0; i < celebrities.size(); i++) {
			Celebrity celebrity = celebrities.get(i);
			if (celebrity.getCelebrityFName().equals("")) {
				celebrity.setCelebrityFName(" ");
			}
			if (celebrity.getCelebrityLName().equals("")) {
				celebrity.setCelebrityLName(" ");
			}
		}
		
		return celebrities;
	}
	
	public static List<Article> searchArticlesByTag(ArticleTag tag) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		SearchArticlesByTagRequest request = new SearchArticlesByTagRequest(tag);
		List<Article> articles = PVHttpClientManager.getInstance().executeRequest(request);

		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return articles;
	}
	
	/**
	 * Keyword search over articles. The same Search type also drives the topic and message
	 * searches below, each through its own request class and endpoint.
	 */
	public static List<Article> searchArticlesByKeyword(Search search) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		SearchArticlesByKeywordRequest request = new SearchArticlesByKeywordRequest(search);
		List<Article> articles = PVHttpClientManager.getInstance().executeRequest(request);

		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return articles;
	}
	
	public static List<ForumTopic> searchTopicsByKeyword(Search search) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		SearchTopicsByKeywordRequest request = new SearchTopicsByKeywordRequest(search);
		List<ForumTopic> topics = PVHttpClientManager.getInstance().executeRequest(request);

		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return topics;
	}
	
	public static List<MessageSearchResult> searchMessagesByKeyword(Search search) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		SearchMessagesByKeywordRequest request = new SearchMessagesByKeywordRequest(search);
		List<MessageSearchResult> messages = PVHttpClientManager.getInstance().executeRequest(request);

		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return messages;
	}
	
	public static List<ForumTopic> getForumTopics(Rubric rubric) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		GetForumTopicsRequest request = new GetForumTopicsRequest(rubric);
		List<ForumTopic> topics = PVHttpClientManager.getInstance().executeRequest(request);

		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return topics;
	}
	
	/**
	 * Fetches the messages of a topic. The overload below runs the same request type and also
	 * hands it a message id.
	 */
	public static List<ForumTopicMessage> getForumTopicMessages(ForumTopic topic) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		GetForumTopicMessagesRequest request = new GetForumTopicMessagesRequest(topic);
		List<ForumTopicMessage> messages = PVHttpClientManager.getInstance().executeRequest(request);

		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return messages;
	}
	
	/**
	 * Follows the same flow as the one-argument version; only the request constructor differs,
	 * taking messageId in addition to the topic.
	 */
	public static List<ForumTopicMessage> getForumTopicMessages(ForumTopic topic, int messageId) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		GetForumTopicMessagesRequest request = new GetForumTopicMessagesRequest(topic, messageId);
		List<ForumTopicMessage> messages = PVHttpClientManager.getInstance().executeRequest(request);

		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return messages;

	}
	
	/**
	 * Returns the string the request yields, held as userpicLink; a null result is returned as
	 * null.
	 */
	public static String postForumTopic(ForumTopicCreate topic) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		final CreateForumTopicRequest request = new CreateForumTopicRequest(topic);
		final String userpicLink = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return userpicLink;
	}
	
	/**
	 * Same shape as postForumTopic, for a message in an existing topic. The string parsed by
	 * CreateForumTopicMessageRequest is passed straight back.
	 */
	public static String postForumTopicMessage(ForumTopicMessageCreate message) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		final CreateForumTopicMessageRequest request = new CreateForumTopicMessageRequest(message);
		final String userpicLink = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return userpicLink;
	}
	
	/**
	 * Sends the forum message id with the complaint text and returns the request's parsed flag as
	 * a primitive boolean.
	 */
	public static boolean complainForumMessage(int messageId, String complaintText) throws WomanNetworkException, WomanApiException, PVHttpClientException {
		checkNetwork();
		ComplainForumMessageRequest request = new ComplainForumMessageRequest(messageId, complaintText);
		boolean res = PVHttpClientManager.getInstance().executeRequest(request);
		
		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		return res;
	}
	
	/**
	 * Every public method except logout calls this first. When no network is available, no request
	 * object is built and nothing is sent. Being protected, it is also reachable from subclasses
	 * and from this package.
	 */
	protected static void checkNetwork() throws WomanNetworkException {
		if (!NetworkUtil.isNetworkAvailable()) {
			throw new WomanNetworkException();
		}
	}

	/**
	 * Fetches the application parameters. Its throws clause lists the same three exceptions as the
	 * other methods, only in a different order.
	 */
	public static AppParams getAppParams() throws WomanNetworkException, PVHttpClientException, WomanApiException {
		checkNetwork();
		GetAppParams request = new GetAppParams();
		
		final AppParams appParams = PVHttpClientManager.getInstance().executeRequest(request);

		if (request.hasErrors()) {
			throw new WomanApiException(request.getErrorMessage(), request.getErrorCode());
		}
		
		return appParams;
	}
	
}
