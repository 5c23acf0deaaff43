package ru.calririo.api;

public final class ServerApiUrls {
	
	/**
	 * BASE_DOMAIN is a compile-time constant, and every endpoint below gets it through
	 * getServerUrl, so changing it moves all of them at once.
	 */
	public final static String BASE_DOMAIN = "https://www.portal.example";
	
	public final static String API_VERSION = "1.5";
	
	/**
	 * Appends the mobile API path to BASE_DOMAIN. Each URL_WOMAN_API_ constant is getServerUrl()
	 * plus an action name: for example, URL_WOMAN_API_REGISTER is BASE_DOMAIN + "/api/mobile/" +
	 * "entry".
	 */
	public static String getServerUrl() {
		return BASE_DOMAIN + "/api/mobile/";
	}
	
	/**
	 * The first two prefixes end in '?' so a query string can follow, the next two are bare, and
	 * the four below end in '/' so a path segment can be appended.
	 */
	public final static String URL_WOMAN_CALLBACK_REG_SUCCESS = "woman://reg_success?";
	public final static String URL_WOMAN_CALLBACK_BANNER = "woman://banner?";
	public final static String URL_WOMAN_CALLBACK_COMMENTS = "woman://comments";
	public final static String URL_WOMAN_CALLBACK_AUTH_ERROR = "woman://autherror";
	
	public final static String URL_WOMAN_CALLBACK_ATTACH_IMAGE = "woman://showChooseImageDialog/";
	public final static String URL_WOMAN_CALLBACK_IMAGE_GALLERY = "woman://showImgInGallery/";
	public final static String URL_WOMAN_CALLBACK_SHOW_ARTICLE = "woman://showArticle/";
	public final static String URL_WOMAN_CALLBACK_SHOW_TAG = "woman://showTag/";
	
	/**
	 * These fields call a method, so they are not compile-time constants. They are evaluated once,
	 * in declaration order, when ServerApiUrls is first initialized, after BASE_DOMAIN is already
	 * set.
	 */
	public final static String URL_WOMAN_API_REGISTER = getServerUrl() + "entry";
	public final static String URL_WOMAN_API_RECOVER = getServerUrl() + "remind";
	public final static String URL_WOMAN_API_AUTHORIZE_USER = getServerUrl() + "authorizeUser";
	public final static String URL_WOMAN_API_LOGOUT = getServerUrl() + "logout";
	public final static String URL_WOMAN_API_GET_RUBRICS = getServerUrl() + "getRubrics";
	public final static String URL_WOMAN_API_GET_RUBRIC_CONTENT = getServerUrl() + "getRubricContent";
	public final static String URL_WOMAN_API_GET_HOROSCOPES = getServerUrl() + "getHoroscopes";
	public final static String URL_WOMAN_API_GET_ARTICLE_GALLERY = getServerUrl() + "getArticleGallery";
	public final static String URL_WOMAN_API_GET_ARTICLE_COMMENTS = getServerUrl() + "getComments";
	public final static String URL_WOMAN_API_GET_CELEBRITIES = getServerUrl() + "getCelebrities";
	public final static String URL_WOMAN_API_COMPLAIN_ARTICLE_COMMENT = getServerUrl() + "complainComment";
	public final static String URL_WOMAN_API_COMPLAIN_FORUM_MESSAGE = getServerUrl() + "complainForumMessage";
	
	public final static String URL_WOMAN_API_GET_DEFAULT_AVATARS = getServerUrl() + "getDefaultAvatars";
	
	public final static String URL_WOMAN_API_SEARCH_ARTICLES_BY_TAG = getServerUrl() + "searchArticlesByTag";
	public final static String URL_WOMAN_API_SEARCH_ARTICLES_BY_KEYWORD = getServerUrl() + "searchArticlesByKeyword";
	public final static String URL_WOMAN_API_SEARCH_TOPICS_BY_KEYWORD = getServerUrl() + "searchForumTopicsByKeyword";
	public final static String URL_WOMAN_API_SEARCH_MESSAGES_BY_KEYWORD = getServerUrl() + "searchForumMessagesByKeyword";
	
	public final static String URL_WOMAN_API_GET_FORUM_TOPICS = getServerUrl() + "getForumTopics";
	public final static String URL_WOMAN_API_GET_FORUM_TOPIC_MESSAGES = getServerUrl() + "getForumTopicMessages";

	public final static String URL_WOMAN_API_POST_ARTICLE_COMMENT = getServerUrl() + "postComment";
	public final static String URL_WOMAN_API_POST_FORUM_TOPIC = getServerUrl() + "postNewForumTopic";
	public final static String URL_WOMAN_API_POST_FORUM_TOPIC_MESSAGE = getServerUrl() + "postNewMessageToTopic";
	
	public final static String URL_WOMAN_API_GET_APP_PARAMS = getServerUrl() + "getAppParams";
}
