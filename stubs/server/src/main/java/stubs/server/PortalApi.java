// Replacement of the portal's mobile API (https://www.portal.example/api/mobile/...) for runs and tests: in-memory data, not the real server.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.PortalHttp.Part;
import stubs.server.PortalStore.Article;
import stubs.server.PortalStore.Comment;
import stubs.server.PortalStore.Item;
import stubs.server.PortalStore.Message;
import stubs.server.PortalStore.Rubric;
import stubs.server.PortalStore.Tag;
import stubs.server.PortalStore.Topic;
import stubs.server.PortalStore.User;

public class PortalApi implements HttpHandler {

    public static final String TEST_LOGIN = "test";
    public static final String TEST_PASSWORD = "test123";
    public static final String TEST_NICKNAME = "Тестовая";
    public static final String TEST_EMAIL = "test@portal.example";

    private static final String BASE = PortalStore.BASE;
    private static final int MESSAGES_PER_PAGE = 10;
    private static final Pattern ARTICLE_PAGE = Pattern.compile("/(mobile/)?article/(\\d+)");

    /** A complaint as received: "comment" or "message", the id and the text. */
    public static final class Complaint {
        public final String kind;
        public final int id;
        public final String text;

        Complaint(String kind, int id, String text) {
            this.kind = kind;
            this.id = id;
            this.text = text;
        }
    }

    public final List<Complaint> complaints = new CopyOnWriteArrayList<Complaint>();
    /** Parameters of the last accepted postComment, postNewForumTopic or postNewMessageToTopic. */
    public volatile Map<String, String> lastPost;
    /** URLs of the images uploaded with the last post (avatar file and pictures). */
    public volatile List<String> lastPostUploads;

    private final PortalStore store = new PortalStore();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Params {
        final List<Part> parts;

        Params(List<Part> parts) {
            this.parts = parts;
        }

        String get(String name) {
            for (Part p : parts) {
                if (p.name.equals(name) && p.filename == null) {
                    return p.value;
                }
            }
            return null;
        }

        String req(String name) throws ApiError {
            String v = get(name);
            if (v == null || v.trim().isEmpty()) {
                throw new ApiError(422, "Не заполнено поле «" + name + "»");
            }
            return v;
        }

        int reqInt(String name) throws ApiError {
            return (int) number(name, req(name));
        }

        long getLong(String name, long def) throws ApiError {
            String v = get(name);
            return v == null ? def : number(name, v);
        }

        private long number(String name, String v) throws ApiError {
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(422, "Неверное значение поля «" + name + "»");
            }
        }

        Part file(String name) {
            for (Part p : parts) {
                if (p.name.equals(name) && p.filename != null) {
                    return p;
                }
            }
            return null;
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Params params = new Params(PortalHttp.parse(ex));
            Matcher article = ARTICLE_PAGE.matcher(path);
            if (path.equals("/api/mobile/entry")) {
                send(ex, 200, "text/html; charset=utf-8", entryPage(ex, params).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/mobile/remind")) {
                send(ex, 200, "text/html; charset=utf-8", remindPage(ex, params).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/mobile/")) {
                String json = PortalHttp.json(api(path.substring("/api/mobile/".length()), params));
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                ex.getResponseHeaders().set("Cache-Control", "max-age=86400");
                send(ex, 200, "image/png", PortalHttp.png(path.hashCode() & 0x7f7f7f | 0x808080));
            } else if (uploads.containsKey(path)) {
                byte[] data = uploads.get(path);
                send(ex, 200, data.length > 0 && data[0] == (byte) 0x89 ? "image/png" : "image/jpeg", data);
            } else if (article.matches() && store.article(Integer.parseInt(article.group(2))) != null) {
                ex.getResponseHeaders().set("Cache-Control", "max-age=3600");
                page(ex, articlePage(store.article(Integer.parseInt(article.group(2)))));
            } else if (path.matches("/horoscope/([1-9]|1[0-2])")) {
                String sign = PortalStore.ZODIAC[Integer.parseInt(path.substring(11)) - 1];
                page(ex, document(sign, "<h1>" + sign + "</h1><p>Сегодня звёзды советуют знаку «" + sign
                        + "» не спешить с решениями и больше времени уделить близким.</p>"));
            } else if (path.startsWith("/user/") && store.users.containsKey(PortalHttp.decode(path.substring(6)))) {
                page(ex, profilePage(ex, store.users.get(PortalHttp.decode(path.substring(6)))));
            } else if (path.matches("/forum/topic/\\d+") && store.topic(Integer.parseInt(path.substring(13))) != null) {
                Topic t = store.topic(Integer.parseInt(path.substring(13)));
                page(ex, document(t.title, "<h1>" + PortalHttp.html(t.title) + "</h1><p>"
                        + PortalHttp.html(t.first.text) + "</p><p>Сообщений: " + (t.replies.size() + 1) + "</p>"));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private void page(HttpExchange ex, String html) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private Map<String, Object> api(String method, Params p) {
        Map<String, Object> meta = map("code", 200, "message", "");
        Object response;
        try {
            checkSign(p);
            User user = null;
            String token = p.get("userToken");
            if (token != null && !method.equals("logout")) {
                user = tokens.get(token);
                if (user == null) {
                    meta.put("deleteUserToken", true);
                    throw new ApiError(400, "Срок авторизации истёк. Войдите снова");
                }
            }
            response = call(method, p, user);
        } catch (ApiError e) {
            meta.put("code", e.code);
            meta.put("message", e.getMessage());
            return map("meta", meta);
        }
        return map("meta", meta, "response", response);
    }

    /** request_sign as WomanBaseRequest makes it: names and values sorted by name, then the salt, MD5. */
    private void checkSign(Params p) throws ApiError {
        List<Part> signed = new ArrayList<Part>();
        for (Part part : p.parts) {
            if (part.filename == null && !part.name.equals("request_sign")) {
                signed.add(part);
            }
        }
        Collections.sort(signed, new Comparator<Part>() {
            public int compare(Part a, Part b) {
                return a.name.compareTo(b.name);
            }
        });
        StringBuilder text = new StringBuilder();
        for (Part part : signed) {
            text.append(part.name).append(part.value);
        }
        String expected = PortalHttp.md5(text.append("REQUEST_SIGN_SALT").toString());
        if (!expected.equals(p.get("request_sign"))) {
            System.err.println("PortalApi: request_sign mismatch, expected " + expected + " for " + text);
            throw new ApiError(403, "Неверная подпись запроса");
        }
    }

    private Object call(String method, Params p, User user) throws ApiError {
        switch (method) {
            case "getAppParams":
                return map("horizontalBannerItemDistance", 5, "galleryBannerPageDistance", 5);
            case "getRubrics":
                return map("rubrics", rubrics(store.rubrics));
            case "getRubricContent":
                return rubricContent(p);
            case "getHoroscopes": {
                List<Object> zodiacs = new ArrayList<Object>();
                for (int i = 1; i <= 12; i++) {
                    zodiacs.add(map("id", String.valueOf(i), "link", BASE + "/horoscope/" + i));
                }
                return map("zodiacs", zodiacs);
            }
            case "getArticleGallery": {
                Article a = article(p.reqInt("id"));
                List<Object> photos = new ArrayList<Object>();
                for (int i = 0; i < a.photoIds.size(); i++) {
                    int id = a.photoIds.get(i);
                    photos.add(map("id", id, "pictureLink", PortalStore.image("photo", id),
                            "description", a.name + ", фото " + (i + 1)));
                }
                return map("photos", photos);
            }
            case "getComments": {
                Article a = article(p.reqInt("id"));
                Map<String, Object> out = new LinkedHashMap<String, Object>();
                List<Object> comments = new ArrayList<Object>();
                for (Comment c : page(a.comments, p, out)) {
                    comments.add(comment(c));
                }
                out.put("comments", comments);
                return out;
            }
            case "postComment":
                return postComment(p, user);
            case "complainComment":
                return complain("comment", p.reqInt("id"), p, store.comment(p.reqInt("id")) != null);
            case "complainForumMessage":
                return complain("message", p.reqInt("messageId"), p, store.message(p.reqInt("messageId")) != null);
            case "getCelebrities": {
                List<Object> celebrities = new ArrayList<Object>();
                for (Tag t : store.celebrities) {
                    celebrities.add(map("tagId", t.id, "tagName", t.name, "celebrityFName", t.firstName,
                            "celebrityLName", t.lastName));
                }
                return map("celebrities", celebrities);
            }
            case "getDefaultAvatars": {
                List<Object> avatars = new ArrayList<Object>();
                for (int i = 1; i <= 6; i++) {
                    avatars.add(PortalStore.avatar(i));
                }
                return map("avatars", avatars);
            }
            case "searchArticlesByTag": {
                Tag tag = store.tags.get(p.reqInt("tagId"));
                if (tag == null) {
                    throw new ApiError(404, "Тег не найден");
                }
                List<Article> found = new ArrayList<Article>();
                for (Article a : store.articles) {
                    if (a.tags.contains(tag)) {
                        found.add(a);
                    }
                }
                return articlePage(found, p);
            }
            case "searchArticlesByKeyword": {
                String keyword = p.req("keyword").trim().toLowerCase();
                List<Article> found = new ArrayList<Article>();
                for (Article a : store.articles) {
                    if ((a.name + " " + a.description).toLowerCase().contains(keyword)) {
                        found.add(a);
                    }
                }
                return articlePage(found, p);
            }
            case "searchForumTopicsByKeyword": {
                String keyword = p.req("keyword").trim().toLowerCase();
                List<Topic> found = new ArrayList<Topic>();
                for (Topic t : sortedTopics()) {
                    if ((t.title + " " + t.first.text).toLowerCase().contains(keyword)) {
                        found.add(t);
                    }
                }
                return topicPage(found, p);
            }
            case "searchForumMessagesByKeyword":
                return searchMessages(p.req("keyword").trim().toLowerCase(), p);
            case "getForumTopics":
                return forumTopics(p);
            case "getForumTopicMessages":
                return topicMessages(p);
            case "postNewForumTopic":
                return postTopic(p, user);
            case "postNewMessageToTopic":
                return postMessage(p, user);
            case "authorizeUser": {
                User u = store.users.get(p.req("login").trim());
                if (u == null || !u.passwordMd5.equalsIgnoreCase(p.req("password"))) {
                    throw new ApiError(400, "Неверный логин или пароль");
                }
                return map("userProfile", profile(u), "userToken", newToken(u));
            }
            case "logout":
                if (p.get("userToken") != null) {
                    tokens.remove(p.get("userToken"));
                }
                return map();
            default:
                throw new ApiError(404, "Неизвестный метод API: " + method);
        }
    }

    private List<Object> rubrics(List<Rubric> list) {
        List<Object> out = new ArrayList<Object>();
        for (Rubric r : list) {
            out.add(map("id", r.id, "name", r.name, "type", r.type, "isMainRubric", r.main,
                    "rubrics", r.subs.isEmpty() ? null : rubrics(r.subs), "textColor", "#333333",
                    "bgColor", "#FFFFFF", "selectedTextColor", "#FFFFFF", "selectedBgColor", "#E5006D"));
        }
        return out;
    }

    private Object rubricContent(Params p) throws ApiError {
        Rubric rubric = store.rubricById.get(p.reqInt("id"));
        if (rubric == null) {
            throw new ApiError(404, "Рубрика не найдена");
        }
        List<Article> list = new ArrayList<Article>();
        for (Article a : store.articles) {
            if (rubric.type == PortalStore.ANNOUNCEMENTS || a.rubric.within(rubric)) {
                list.add(a);
            }
        }
        Map<String, Object> out = articlePage(list, p);
        if (rubric.type == PortalStore.ANNOUNCEMENTS && p.get("loadStartTime") == null) {
            List<Object> announcements = new ArrayList<Object>();
            for (Article a : store.articles) {
                if (a.announcement && announcements.size() < 5) {
                    announcements.add(article(a));
                }
            }
            out.put("announcements", announcements);
        }
        return out;
    }

    /** One page of items newest first: those created up to loadStartTime, after the first loadedItemsCount. */
    private <T extends Item> List<T> page(List<T> items, Params p, Map<String, Object> out) throws ApiError {
        long start = p.getLong("loadStartTime", System.currentTimeMillis());
        int offset = (int) p.getLong("loadedItemsCount", 0);
        int size = (int) p.getLong("size", 20);
        List<T> visible = new ArrayList<T>();
        for (T item : items) {
            if (item.createdAt <= start) {
                visible.add(item);
            }
        }
        int to = Math.min(visible.size(), offset + size);
        out.put("loadStartTime", start);
        out.put("hasMoreContent", to < visible.size());
        return offset < to ? visible.subList(offset, to) : new ArrayList<T>();
    }

    private Map<String, Object> articlePage(List<Article> found, Params p) throws ApiError {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        List<Object> articles = new ArrayList<Object>();
        for (Article a : page(found, p, out)) {
            articles.add(article(a));
        }
        out.put("articles", articles);
        return out;
    }

    private Map<String, Object> topicPage(List<Topic> found, Params p) throws ApiError {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        List<Object> topics = new ArrayList<Object>();
        for (Topic t : page(found, p, out)) {
            topics.add(map("id", t.id, "title", t.title, "messagesQty", t.replies.size() + 1, "link", topicLink(t)));
        }
        out.put("topics", topics);
        return out;
    }

    private Map<String, Object> article(Article a) {
        return map("id", a.id, "name", a.name, "description", a.description,
                "preview", PortalStore.image("preview", a.id), "link", BASE + "/mobile/article/" + a.id,
                "originalLink", BASE + "/article/" + a.id, "commentsQty", a.comments.size(), "type", a.type,
                "entityType", a.entityType);
    }

    private Article article(int id) throws ApiError {
        Article a = store.article(id);
        if (a == null) {
            throw new ApiError(404, "Статья не найдена");
        }
        return a;
    }

    private static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private Map<String, Object> comment(Comment c) {
        return map("id", c.id, "number", c.number, "username", c.username, "userpic", c.userpic,
                "userprofileLink", c.userprofileLink, "text", c.text, "createdAt", date(c.createdAt));
    }

    private Map<String, Object> message(Message m) {
        return map("id", m.id, "topicId", m.topicId, "number", m.number, "username", m.username,
                "userpicLink", m.userpicLink, "userprofileLink", m.userprofileLink, "text", m.text,
                "createdAt", date(m.createdAt), "pics", m.pics);
    }

    private static String topicLink(Topic t) {
        return BASE + "/forum/topic/" + t.id;
    }

    private List<Topic> sortedTopics() {
        List<Topic> list = new ArrayList<Topic>(store.topics);
        Collections.sort(list, new Comparator<Topic>() {
            public int compare(Topic a, Topic b) {
                return Long.compare(b.createdAt, a.createdAt);
            }
        });
        return list;
    }

    /** Popular (sortOrder 0) ranks by messages within the period before loadStartTime; new (1) by creation. */
    private Object forumTopics(Params p) throws ApiError {
        Rubric rubric = store.rubricById.get(p.reqInt("rubric_id"));
        if (rubric == null || rubric.type != PortalStore.FORUM) {
            throw new ApiError(404, "Раздел форума не найден");
        }
        final long start = p.getLong("loadStartTime", System.currentTimeMillis());
        final long period = p.getLong("period", 0);
        boolean popular = p.getLong("sortOrder", 0) == 0;
        final Map<Topic, Integer> activity = new HashMap<Topic, Integer>();
        List<Topic> list = new ArrayList<Topic>();
        for (Topic t : sortedTopics()) {
            int count = 0;
            for (Message m : t.replies) {
                count += m.createdAt <= start && (period == 0 || m.createdAt > start - period) ? 1 : 0;
            }
            count += period == 0 || t.createdAt > start - period ? 1 : 0;
            activity.put(t, count);
            if (t.rubric.within(rubric) && (!popular || count > 0)) {
                list.add(t);
            }
        }
        if (popular) {
            Collections.sort(list, new Comparator<Topic>() {
                public int compare(Topic a, Topic b) {
                    return activity.get(b) - activity.get(a);
                }
            });
        }
        return topicPage(list, p);
    }

    private Object topicMessages(Params p) throws ApiError {
        Topic topic = store.topic(p.reqInt("topicId"));
        if (topic == null) {
            throw new ApiError(404, "Тема не найдена");
        }
        List<Message> replies = new ArrayList<Message>();
        long page;
        if (p.get("messageId") != null) {
            int messageId = p.reqInt("messageId");
            replies.addAll(topic.replies);
            int index = -1;
            for (int i = 0; i < replies.size(); i++) {
                index = replies.get(i).id == messageId ? i : index;
            }
            if (index < 0 && topic.first.id != messageId) {
                throw new ApiError(404, "Сообщение не найдено");
            }
            page = Math.max(index, 0) / MESSAGES_PER_PAGE + 1;
        } else {
            long period = p.getLong("period", 0);
            for (Message m : topic.replies) {
                if (period == 0 || m.createdAt > System.currentTimeMillis() - period) {
                    replies.add(m);
                }
            }
            page = p.getLong("page", 1);
        }
        int pages = Math.max(1, (replies.size() + MESSAGES_PER_PAGE - 1) / MESSAGES_PER_PAGE);
        int from = (int) (Math.min(Math.max(page, 1), pages) - 1) * MESSAGES_PER_PAGE;
        List<Object> messages = new ArrayList<Object>();
        for (Message m : replies.subList(from, Math.min(replies.size(), from + MESSAGES_PER_PAGE))) {
            messages.add(message(m));
        }
        return map("firstMessage", message(topic.first), "messages", messages, "pages", pages);
    }

    private Object searchMessages(String keyword, Params p) throws ApiError {
        List<Message> found = new ArrayList<Message>();
        final Map<Message, Topic> topics = new HashMap<Message, Topic>();
        for (Topic t : store.topics) {
            for (Message m : t.replies) {
                if (m.text.toLowerCase().contains(keyword)) {
                    found.add(m);
                    topics.put(m, t);
                }
            }
        }
        Collections.sort(found, new Comparator<Message>() {
            public int compare(Message a, Message b) {
                return Long.compare(b.createdAt, a.createdAt);
            }
        });
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        List<Object> messages = new ArrayList<Object>();
        for (Message m : page(found, p, out)) {
            Topic t = topics.get(m);
            messages.add(map("id", m.id, "topicId", t.id, "title", t.title, "text", m.text, "link", topicLink(t),
                    "messagesQty", t.replies.size() + 1));
        }
        out.put("messages", messages);
        return out;
    }

    private String upload(Part file, List<String> urls) {
        String name = file.filename.toLowerCase();
        String path = "/upload/" + store.nextId() + (name.endsWith(".png") ? ".png" : ".jpg");
        uploads.put(path, file.data);
        urls.add(BASE + path);
        return BASE + path;
    }

    /** The author's avatar: a chosen link, an uploaded file, the user's own or the first default. */
    private String userpic(Params p, User user, List<String> urls) throws ApiError {
        String pic = user != null && user.userpicLink != null ? user.userpicLink : PortalStore.avatar(1);
        if ("link".equals(p.get("userpicType"))) {
            pic = p.req("userpicSrc");
        } else if ("file".equals(p.get("userpicType"))) {
            if (p.file("userpicSrc") == null) {
                throw new ApiError(422, "Не заполнено поле «userpicSrc»");
            }
            pic = upload(p.file("userpicSrc"), urls);
        }
        if (user != null) {
            user.userpicLink = pic;
        }
        return pic;
    }

    private Message newMessage(Params p, User user, List<String> urls) throws ApiError {
        String username = p.req("username");
        String text = p.req("text");
        String pic = userpic(p, user, urls);
        Message m = store.message(username, pic, user != null ? user.profileLink() : "", text,
                System.currentTimeMillis());
        for (int i = 0; p.file("pic[" + i + "]") != null; i++) {
            m.pics.add(upload(p.file("pic[" + i + "]"), urls));
        }
        return m;
    }

    private void recordPost(Params p, List<String> urls) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Part part : p.parts) {
            if (part.filename == null) {
                values.put(part.name, part.value);
            }
        }
        lastPost = values;
        lastPostUploads = urls;
    }

    private Object postComment(Params p, User user) throws ApiError {
        Article article = article(p.reqInt("entityId"));
        String username = p.req("username");
        String text = p.req("text");
        List<String> urls = new ArrayList<String>();
        String pic = userpic(p, user, urls);
        Comment c = store.addComment(article, username, pic, user != null ? user.profileLink() : "", text,
                System.currentTimeMillis());
        recordPost(p, urls);
        return map("comment", comment(c));
    }

    private Object postTopic(Params p, User user) throws ApiError {
        if (p.get("rubricId") == null) {
            throw new ApiError(422, "Выберите раздел форума");
        }
        Rubric rubric = store.rubricById.get(p.reqInt("rubricId"));
        if (rubric == null || rubric.type != PortalStore.FORUM) {
            throw new ApiError(404, "Раздел форума не найден");
        }
        if (!rubric.subs.isEmpty()) {
            throw new ApiError(422, "Выберите подраздел форума");
        }
        String title = p.req("title");
        List<String> urls = new ArrayList<String>();
        Message first = newMessage(p, user, urls);
        store.addTopic(rubric, title, first);
        recordPost(p, urls);
        return map("userpic", first.userpicLink);
    }

    private Object postMessage(Params p, User user) throws ApiError {
        Topic topic = store.topic(p.reqInt("topicId"));
        if (topic == null) {
            throw new ApiError(404, "Тема не найдена");
        }
        List<String> urls = new ArrayList<String>();
        Message m = store.addReply(topic, newMessage(p, user, urls));
        recordPost(p, urls);
        return map("userpic", m.userpicLink);
    }

    private Object complain(String kind, int id, Params p, boolean exists) throws ApiError {
        if (!exists) {
            throw new ApiError(404, "comment".equals(kind) ? "Комментарий не найден" : "Сообщение не найдено");
        }
        complaints.add(new Complaint(kind, id, p.req("complaintText")));
        return map();
    }

    private static Map<String, Object> profile(User u) {
        return map("nickname", u.nickname, "login", u.login, "email", u.email, "userpicLink", u.userpicLink,
                "userprofileLink", u.profileLink());
    }

    private String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    private static String document(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + PortalHttp.html(title) + "</title></head><body>" + body
                + "</body></html>";
    }

    private String articlePage(Article a) {
        StringBuilder b = new StringBuilder("<h1>").append(PortalHttp.html(a.name)).append("</h1><img src=\"")
                .append(PortalStore.image("preview", a.id)).append("\"><p>").append(PortalHttp.html(a.description))
                .append("</p>");
        for (int id : a.photoIds) {
            b.append("<a href=\"woman://showImgInGallery/").append(id).append("\"><img src=\"")
                    .append(PortalStore.image("photo", id)).append("\"></a>");
        }
        if (a.type != PortalStore.EXTERNAL && a.type != PortalStore.CUSTOM) {
            b.append("<p><a id=\"comments\" href=\"woman://comments\">Комментарии (").append(a.comments.size())
                    .append(")</a></p>");
        }
        for (Tag t : a.tags) {
            b.append("<a class=\"tag\" href=\"woman://showTag/tagId=").append(t.id).append("&tagName=")
                    .append(PortalHttp.encode(t.name)).append("\">").append(PortalHttp.html(t.name)).append("</a> ");
        }
        int next = store.articles.indexOf(a) + 1;
        if (next < store.articles.size()) {
            Article n = store.articles.get(next);
            b.append("<p><a class=\"related\" href=\"woman://showArticle/articleId=").append(n.id).append("&name=")
                    .append(PortalHttp.encode(n.name)).append("&commentsQty=").append(n.comments.size())
                    .append("&type=").append(n.type).append("&link=")
                    .append(PortalHttp.encode(BASE + "/mobile/article/" + n.id)).append("&originalLink=")
                    .append(PortalHttp.encode(BASE + "/article/" + n.id)).append("\">")
                    .append(PortalHttp.html(n.name)).append("</a></p>");
        }
        b.append("<p><a class=\"banner\" href=\"woman://banner?url=")
                .append(PortalHttp.encode(BASE + "/article/" + a.id)).append("\">Реклама</a></p>");
        return document(a.name, b.toString());
    }

    private String profilePage(HttpExchange ex, User u) {
        String token = ex.getRequestHeaders().getFirst("UserToken");
        if (token != null && !tokens.containsKey(token)) {
            return document("Авторизация", "<p>Срок авторизации истёк.</p><a id=\"autherror\" "
                    + "href=\"woman://autherror\">Войти снова</a><script>location.href='woman://autherror';</script>");
        }
        return document(u.nickname, "<h1>" + PortalHttp.html(u.nickname) + "</h1><img src=\"" + u.userpicLink
                + "\"><p>Логин: " + PortalHttp.html(u.login) + "</p>"
                + (token != null && tokens.get(token) == u ? "<p>Это ваш профиль</p>" : ""));
    }

    private static String field(String label, String name, String type) {
        return "<p><label>" + label + "<br><input type=\"" + type + "\" name=\"" + name + "\" id=\"" + name
                + "\"></label></p>";
    }

    /** Registration: a form; a successful post answers woman://reg_success?userData=<Base64 of profile and token>. */
    private String entryPage(HttpExchange ex, Params p) {
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            String login = p.get("login");
            String nickname = p.get("nickname");
            String email = p.get("email");
            String password = p.get("password");
            if (login == null || login.trim().isEmpty() || nickname == null || nickname.trim().isEmpty()
                    || email == null || !email.contains("@") || password == null || password.length() < 6) {
                error = "Заполните все поля; пароль не короче 6 символов";
            } else if (store.users.containsKey(login.trim())) {
                error = "Логин «" + login.trim() + "» уже занят";
            } else {
                User u = new User();
                u.login = login.trim();
                u.nickname = nickname.trim();
                u.email = email.trim();
                u.passwordMd5 = PortalHttp.md5(password);
                u.userpicLink = PortalStore.avatar(1);
                String avatar = p.get("avatar");
                if (avatar != null && !avatar.isEmpty()) {
                    String path = "/upload/" + store.nextId() + ".jpg";
                    uploads.put(path, Base64.getMimeDecoder().decode(avatar));
                    u.userpicLink = BASE + path;
                }
                store.users.put(u.login, u);
                String data = Base64.getEncoder().encodeToString(PortalHttp.json(
                        map("userProfile", profile(u), "userToken", newToken(u))).getBytes(StandardCharsets.UTF_8));
                String callback = "woman://reg_success?userData=" + PortalHttp.encode(data);
                return document("Регистрация", "<p>Регистрация завершена.</p><a id=\"done\" href=\"" + callback
                        + "\">Продолжить</a><script>location.href='" + callback + "';</script>");
            }
        }
        return document("Регистрация", "<h1>Регистрация</h1>"
                + (error.isEmpty() ? "" : "<p class=\"error\">" + PortalHttp.html(error) + "</p>")
                + "<form method=\"post\" action=\"entry\">" + field("Имя", "nickname", "text")
                + field("Логин", "login", "text") + field("E-mail", "email", "email")
                + field("Пароль", "password", "password") + "<input type=\"hidden\" name=\"avatar\" id=\"avatar\">"
                + "<p><a href=\"woman://showChooseImageDialog/avatar\">Выбрать аватар</a></p>"
                + "<p><button type=\"submit\">Зарегистрироваться</button></p></form>"
                + "<script>function updateFile(b64, fieldId) { document.getElementById(fieldId).value = b64; }</script>");
    }

    private String remindPage(HttpExchange ex, Params p) {
        if ("POST".equals(ex.getRequestMethod())) {
            String email = p.get("email") == null ? "" : p.get("email").trim();
            for (User u : store.users.values()) {
                if (u.email.equalsIgnoreCase(email) || u.login.equals(email)) {
                    return document("Восстановление пароля", "<p id=\"sent\">Инструкция отправлена на "
                            + PortalHttp.html(u.email) + "</p>");
                }
            }
            return document("Восстановление пароля", "<p class=\"error\">Пользователь не найден</p>");
        }
        return document("Восстановление пароля", "<h1>Восстановление пароля</h1><form method=\"post\" "
                + "action=\"remind\">" + field("E-mail или логин", "email", "text")
                + "<p><button type=\"submit\">Отправить</button></p></form>");
    }
}
