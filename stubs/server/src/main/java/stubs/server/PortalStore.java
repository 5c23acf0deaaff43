// In-memory data of the portal replacement (PortalApi): rubrics, articles, comments, forum, tags and users, seeded on creation.
package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class PortalStore {

    static final String BASE = "https://www.portal.example";

    static final int ANNOUNCEMENTS = 1, ARTICLES_LIST = 2, HOROSCOPE = 3, FORUM = 4, CONTEST = 5, CELEBRITIES = 6;
    static final int ARTICLE = 1, GALLERY = 2, PHOTO = 3, CONTEST_ENTRY = 4, CONTEST_RESULT = 5, POLL = 6, EXTERNAL = 7,
            CUSTOM = 8;

    static final String[] ZODIAC = {"Овен", "Телец", "Близнецы", "Рак", "Лев", "Дева", "Весы", "Скорпион", "Стрелец",
            "Козерог", "Водолей", "Рыбы"};

    static class Item {
        int id;
        long createdAt;
    }

    static final class Rubric {
        int id;
        String name;
        int type;
        boolean main;
        Rubric parent;
        final List<Rubric> subs = new ArrayList<Rubric>();

        boolean within(Rubric ancestor) {
            for (Rubric r = this; r != null; r = r.parent) {
                if (r == ancestor) {
                    return true;
                }
            }
            return false;
        }
    }

    static final class Article extends Item {
        Rubric rubric;
        int type;
        int entityType;
        String name;
        String description;
        boolean announcement;
        final List<Tag> tags = new ArrayList<Tag>();
        final List<Integer> photoIds = new ArrayList<Integer>();
        /** Newest first; number 1 is the oldest. */
        final List<Comment> comments = new ArrayList<Comment>();
    }

    static final class Comment extends Item {
        int number;
        String username;
        String userpic;
        String userprofileLink;
        String text;
    }

    static final class Topic extends Item {
        Rubric rubric;
        String title;
        Message first;
        /** Oldest first; number 1 is the first reply. */
        final List<Message> replies = new ArrayList<Message>();
    }

    static final class Message extends Item {
        int topicId;
        int number;
        String username;
        String userpicLink;
        String userprofileLink;
        String text;
        final List<String> pics = new ArrayList<String>();
    }

    static final class Tag {
        int id;
        String name;
        String firstName;
        String lastName;
    }

    static final class User {
        String login;
        String passwordMd5;
        String nickname;
        String email;
        String userpicLink;

        String profileLink() {
            return BASE + "/user/" + PortalHttp.encode(login);
        }
    }

    final List<Rubric> rubrics = new ArrayList<Rubric>();
    final Map<Integer, Rubric> rubricById = new LinkedHashMap<Integer, Rubric>();
    /** Newest first. */
    final List<Article> articles = new ArrayList<Article>();
    final Map<Integer, Tag> tags = new LinkedHashMap<Integer, Tag>();
    final List<Tag> celebrities = new ArrayList<Tag>();
    final List<Topic> topics = new ArrayList<Topic>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    /**
     * Unlike a live portal, this data is generated at start-up. The fixed seed makes the article
     * dates and the comment and reply counts repeat on every run, shifted only by the start time
     * held in seededAt.
     */
    private final Random random = new Random(7);
    private final long seededAt = System.currentTimeMillis();
    private int nextId = 100000;

    PortalStore() {
        rubric(null, 1, "Главное", ANNOUNCEMENTS).main = true;
        Rubric fashion = rubric(null, 10, "Мода", ARTICLES_LIST);
        Rubric trends = rubric(fashion, 11, "Тренды", ARTICLES_LIST);
        Rubric style = rubric(fashion, 12, "Звёздный стиль", ARTICLES_LIST);
        Rubric beauty = rubric(null, 20, "Красота", ARTICLES_LIST);
        Rubric makeup = rubric(beauty, 21, "Макияж", ARTICLES_LIST);
        Rubric care = rubric(beauty, 22, "Уход за кожей", ARTICLES_LIST);
        rubric(null, 30, "Гороскопы", HOROSCOPE);
        Rubric forum = rubric(null, 40, "Форум", FORUM);
        Rubric love = rubric(forum, 41, "Отношения", FORUM);
        Rubric kids = rubric(forum, 42, "Дети", FORUM);
        Rubric home = rubric(forum, 43, "Дом и быт", FORUM);
        Rubric kitchen = rubric(home, 44, "Кухня", FORUM);
        Rubric repair = rubric(home, 45, "Ремонт", FORUM);
        Rubric contests = rubric(null, 277, "Конкурсы", CONTEST);
        Rubric newContests = rubric(contests, 301, "Новые конкурсы", CONTEST);
        Rubric results = rubric(contests, 13672249, "Итоги конкурсов", CONTEST);
        rubric(null, 60, "Звёзды", CELEBRITIES);

        user(PortalApi.TEST_LOGIN, PortalApi.TEST_PASSWORD, PortalApi.TEST_NICKNAME, PortalApi.TEST_EMAIL);
        user("anna", "anna2014", "Анна", "anna@portal.example");

        String[][] names = {{"Анджелина", "Джоли"}, {"Дженнифер", "Лопес"}, {"Моника", "Беллуччи"}, {"Алла", "Пугачёва"},
                {"Кейт", "Миддлтон"}, {"Рената", "Литвинова"}, {"Мадонна", ""}, {"Вера", "Брежнева"}};
        for (int i = 0; i < names.length; i++) {
            Tag tag = tag(501 + i, (names[i][0] + " " + names[i][1]).trim());
            tag.firstName = names[i][0];
            tag.lastName = names[i][1];
            celebrities.add(tag);
        }
        tag(601, "платья");
        tag(602, "макияж");
        tag(603, "уход за кожей");
        tag(604, "конкурсы");
        tag(605, "тренды");

        articles(trends, 26, new String[] {"Платье-футляр", "Тренч", "Джинсы-клёш", "Кашемировый свитер", "Балетки",
                "Платье в горошек", "Сумка-шопер"}, "тренд сезона", 605,
                new int[] {ARTICLE, GALLERY, PHOTO, ARTICLE, EXTERNAL, CUSTOM});
        articles(style, 8, new String[] {"Красная дорожка", "Образ дня", "Вечернее платье", "Стиль на каждый день"},
                "выбор звёзд", 601, new int[] {GALLERY, ARTICLE});
        articles(makeup, 12, new String[] {"Стрелки", "Нюдовый макияж", "Яркие губы", "Макияж к платью"},
                "пошаговый урок", 602, new int[] {ARTICLE, PHOTO});
        articles(care, 6, new String[] {"Увлажнение", "Маски для лица", "Уход зимой"}, "советы косметолога", 603,
                new int[] {ARTICLE});
        articles(newContests, 5, new String[] {"Весеннее платье", "Лучший макияж", "Голосование"}, "конкурс", 604,
                new int[] {CONTEST_ENTRY, POLL});
        articles(results, 3, new String[] {"Итоги конкурса"}, "победители", 604, new int[] {CONTEST_RESULT});
        Collections.sort(articles, new Comparator<Item>() {
            public int compare(Item a, Item b) {
                return Long.compare(b.createdAt, a.createdAt);
            }
        });
        for (Article article : articles) {
            if (article.type != EXTERNAL && article.type != CUSTOM) {
                int count = article == articles.get(0) ? 27 : random.nextInt(5);
                for (int k = 0; k < count; k++) {
                    User author = k % 4 == 0 ? users.get(PortalApi.TEST_LOGIN) : null;
                    String name = author != null ? author.nickname : new String[] {"Мария", "Ольга", "Катя_85"}[k % 3];
                    addComment(article, name, avatar(k % 6 + 1), author != null ? author.profileLink() : "",
                            "Комментарий " + (k + 1) + ": очень полезная статья, спасибо!",
                            between(article.createdAt, k, count));
                }
            }
        }

        topics(love, 24, new String[] {"Как помириться после ссоры", "Свекровь и мы", "Первое свидание",
                "Ревность: норма или нет", "Свадьба летом или зимой", "Отпуск вдвоём", "Подарок мужу на годовщину",
                "Как пережить расставание"});
        topics(kids, 6, new String[] {"Детский сад или няня", "Первый класс", "Капризы перед сном",
                "Платье на выпускной для дочки", "Кружки для малышей", "Прививки"});
        topics(kitchen, 4, new String[] {"Рецепт борща", "Быстрый ужин", "Выпечка без сахара", "Заготовки на зиму"});
        topics(repair, 3, new String[] {"Ремонт ванной", "Обои в детскую", "Тёплый пол"});
    }

    int nextId() {
        return nextId++;
    }

    static String avatar(int n) {
        return BASE + "/img/avatar/" + n + ".png";
    }

    static String image(String kind, int id) {
        return BASE + "/img/" + kind + "/" + id + ".png";
    }

    private long between(long from, int k, int count) {
        return from + (seededAt - from) * (k + 1) / (count + 1);
    }

    private Rubric rubric(Rubric parent, int id, String name, int type) {
        Rubric r = new Rubric();
        r.id = id;
        r.name = name;
        r.type = type;
        r.parent = parent;
        (parent == null ? rubrics : parent.subs).add(r);
        rubricById.put(id, r);
        return r;
    }

    private void user(String login, String password, String nickname, String email) {
        User u = new User();
        u.login = login;
        u.passwordMd5 = PortalHttp.md5(password);
        u.nickname = nickname;
        u.email = email;
        u.userpicLink = avatar(users.size() + 1);
        users.put(login, u);
    }

    private Tag tag(int id, String name) {
        Tag tag = new Tag();
        tag.id = id;
        tag.name = name;
        tags.put(id, tag);
        return tag;
    }

    private void articles(Rubric rubric, int count, String[] nouns, String suffix, int tagId, int[] types) {
        for (int i = 0; i < count; i++) {
            Article a = new Article();
            a.id = 1001 + articles.size();
            a.rubric = rubric;
            a.type = types[i % types.length];
            a.entityType = rubric.type == CONTEST ? 2 : 1;
            a.name = nouns[i % nouns.length] + ": " + suffix + (i < nouns.length ? "" : " " + (i / nouns.length + 1));
            a.description = "Коротко о главном: " + a.name.toLowerCase() + ".";
            a.announcement = i % 5 == 0 && rubric.parent.type == ARTICLES_LIST;
            a.createdAt = seededAt - 60000L * (30 + random.nextInt(60 * 24 * 40));
            a.tags.add(tags.get(tagId));
            if (i % 3 == 0) {
                a.tags.add(celebrities.get(i / 3 % celebrities.size()));
            }
            int photos = a.type == GALLERY ? 7 : a.type == PHOTO ? 3 : 0;
            for (int k = 1; k <= photos; k++) {
                a.photoIds.add(a.id * 10 + k);
            }
            articles.add(a);
        }
    }

    Comment addComment(Article article, String username, String userpic, String profileLink, String text, long at) {
        Comment c = new Comment();
        c.id = nextId();
        c.number = article.comments.size() + 1;
        c.username = username;
        c.userpic = userpic;
        c.userprofileLink = profileLink;
        c.text = text;
        c.createdAt = at;
        article.comments.add(0, c);
        return c;
    }

    private void topics(Rubric rubric, int count, String[] titles) {
        String[] answers = {"Полностью согласна!", "У нас было так же, помогло только терпение.",
                "Попробуйте поговорить спокойно, без упрёков.", "Купила платье на распродаже, очень довольна.",
                "А я думаю иначе.", "Спасибо за совет!"};
        for (int i = 0; i < count; i++) {
            String title = titles[i % titles.length] + (i < titles.length ? "" : " (" + (i / titles.length + 1) + ")");
            User anna = users.get("anna");
            Topic t = addTopic(rubric, title, message(anna.nickname, anna.userpicLink, anna.profileLink(),
                    "Девочки, хочу посоветоваться: " + title.toLowerCase() + ". Что скажете?",
                    seededAt - 3600000L * (4 + random.nextInt(24 * 40))));
            if (i % 3 == 0) {
                t.first.pics.add(image("forum", t.first.id * 10 + 1));
                t.first.pics.add(image("forum", t.first.id * 10 + 2));
            }
            int replies = topics.size() == 1 ? 25 : random.nextInt(16);
            for (int k = 0; k < replies; k++) {
                Message m = addReply(t, message(new String[] {"Мария", "Ольга", "Катя_85"}[k % 3], avatar(k % 6 + 1),
                        "", answers[(i + k) % answers.length], between(t.createdAt, k, replies)));
                if (k % 7 == 3) {
                    m.pics.add(image("forum", m.id * 10 + 1));
                }
            }
        }
    }

    Message message(String username, String userpic, String profileLink, String text, long at) {
        Message m = new Message();
        m.id = nextId();
        m.username = username;
        m.userpicLink = userpic;
        m.userprofileLink = profileLink;
        m.text = text;
        m.createdAt = at;
        return m;
    }

    Topic addTopic(Rubric rubric, String title, Message first) {
        Topic t = new Topic();
        t.id = 3001 + topics.size();
        t.rubric = rubric;
        t.title = title;
        t.createdAt = first.createdAt;
        t.first = first;
        first.topicId = t.id;
        topics.add(0, t);
        return t;
    }

    Message addReply(Topic topic, Message m) {
        m.topicId = topic.id;
        m.number = topic.replies.size() + 1;
        topic.replies.add(m);
        return m;
    }

    Article article(int id) {
        for (Article a : articles) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    Topic topic(int id) {
        for (Topic t : topics) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    Comment comment(int id) {
        for (Article a : articles) {
            for (Comment c : a.comments) {
                if (c.id == id) {
                    return c;
                }
            }
        }
        return null;
    }

    Message message(int id) {
        for (Topic t : topics) {
            if (t.first.id == id) {
                return t.first;
            }
            for (Message m : t.replies) {
                if (m.id == id) {
                    return m;
                }
            }
        }
        return null;
    }
}
