/*
 * Stores cached articles per rubric, and the user's favorites, in a local SQLite database behind
 * one process-wide instance. init must run before getInstance; the constructor opens the writable
 * database at once, which creates both tables on first use. Article rows are keyed by rubric and
 * an announcement flag, so each public insert/get pair shares one private method and differs only
 * by that flag. Favorites are found by the triple of type, item id and category, which
 * addToFavorite, deleteFromFavorite and isFavoriteContain each derive the same way from the item's
 * class; the item itself is stored as JSON text. Every method that queries or changes the tables
 * is synchronized on the instance, so those calls run one at a time.
 */
package ru.calririo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import ru.calririo.api.gson.ArticleTypeSerializer;
import ru.calririo.api.gson.RubricTypeSerializer;
import ru.calririo.entity.Article;
import ru.calririo.entity.ArticleTag;
import ru.calririo.entity.ArticleType;
import ru.calririo.entity.Favorite;
import ru.calririo.entity.FavoriteCategory;
import ru.calririo.entity.FavoriteType;
import ru.calririo.entity.ForumTopic;
import ru.calririo.entity.Rubric;
import ru.calririo.entity.RubricType;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = DBHelper.class.getSimpleName();
    /**
     * Volatile so that threads reading it outside the lock in init and getInstance see the
     * reference written inside it.
     */
    private static volatile DBHelper mInstance = null;

    private static final String DATABASE_NAME = "woman_database.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_ARTICLES = "articles";
    /**
     * _id is the local row key. article_id is the server's article id, and the schema has no
     * unique constraint, so the same article can be stored under several rubrics.
     */
    public static final String ARTICLES_COLUMN_ID = "_id";
    public static final String ARTICLES_COLUMN_ARTICLE_ID = "article_id";
    public static final String ARTICLES_COLUMN_RUBRIC_ID = "rubric_id";
    public static final String ARTICLES_COLUMN_LINK = "link";
    public static final String ARTICLES_COLUMN_ORIGINAL_LINK = "originalLink";
    public static final String ARTICLES_COLUMN_PREVIEW = "preview";
    public static final String ARTICLES_COLUMN_NAME = "name";
    public static final String ARTICLES_COLUMN_DESCRIPTION = "description";
    public static final String ARTICLES_COLUMN_COMMENTS_QTY = "commentsQty";
    public static final String ARTICLES_COLUMN_TYPE = "type";
    /**
     * Stored as 1 or 0; it separates announcements from regular articles within one rubric.
     */
    public static final String ARTICLES_COLUMN_IS_ANNOUNCEMENT = "isAnnouncement";

    public static final String TABLE_FAVORITES = "favorites";
    public static final String FAVORITES_COLUMN_ID = "_id";
    public static final String FAVORITES_COLUMN_CATEGORY = "category";
    public static final String FAVORITES_COLUMN_TYPE = "type";
    public static final String FAVORITES_COLUMN_ITEM_ID = "item_id";
    public static final String FAVORITES_COLUMN_ITEM_TITLE = "item_title";
    /**
     * JSON text of the whole favorited object, written by addToFavorite.
     */
    public static final String FAVORITES_COLUMN_ITEM = "item";

    /**
     * Every column except _id is NOT NULL, so a null value in any mapped Article field makes
     * insert reject that row.
     */
    private static final String DATABASE_ARTICLES_CREATE =
            "CREATE TABLE " + TABLE_ARTICLES + "(" +
                    ARTICLES_COLUMN_ID + " integer PRIMARY KEY AUTOINCREMENT," +
                    ARTICLES_COLUMN_ARTICLE_ID + " integer NOT NULL," +
                    ARTICLES_COLUMN_RUBRIC_ID + " integer NOT NULL," +
                    ARTICLES_COLUMN_LINK + " text NOT NULL," +
                    ARTICLES_COLUMN_ORIGINAL_LINK + " text NOT NULL," +
                    ARTICLES_COLUMN_PREVIEW + " text NOT NULL," +
                    ARTICLES_COLUMN_NAME + " text NOT NULL," +
                    ARTICLES_COLUMN_DESCRIPTION + " text NOT NULL," +
                    ARTICLES_COLUMN_COMMENTS_QTY + " integer NOT NULL," +
                    ARTICLES_COLUMN_TYPE + " integer NOT NULL," +
                    ARTICLES_COLUMN_IS_ANNOUNCEMENT + " integer NOT NULL" +
                    ")";

    /**
     * Nothing in the schema enforces uniqueness of the type, item_id and category key; duplicates
     * are kept out only by the check in addToFavorite.
     */
    private static final String DATABASE_FAVORITES_CREATE =
            "CREATE TABLE " + TABLE_FAVORITES + "(" +
                    FAVORITES_COLUMN_ID + " integer PRIMARY KEY AUTOINCREMENT," +
                    FAVORITES_COLUMN_CATEGORY + " integer NOT NULL," +
                    FAVORITES_COLUMN_TYPE + " integer NOT NULL," +
                    FAVORITES_COLUMN_ITEM_ID + " integer NOT NULL," +
                    FAVORITES_COLUMN_ITEM_TITLE + " text NOT NULL," +
                    FAVORITES_COLUMN_ITEM + " text NOT NULL" +
                    ")";

    private SQLiteDatabase db;

    /**
     * Throws IllegalStateException until init has run; it never creates the instance itself.
     */
    public static DBHelper getInstance() {
        if (mInstance == null) {
            throw new IllegalStateException("init not called");
        }
        return mInstance;
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and later
     * calls with another Context have no effect.
     */
    public static void init(Context ctx) {
        if (mInstance == null) {
            synchronized (DBHelper.class) {
                if (mInstance == null) {
                    mInstance = new DBHelper(ctx);
                }
            }
        }
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here runs onCreate on first launch, so both tables exist before any other method
        // uses db.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_ARTICLES_CREATE);
        db.execSQL(DATABASE_FAVORITES_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    public void insertArticles(int rubricId, List<Article> articles) {
        insertArticles(rubricId, articles, false);
    }

    public void insertAnnouncement(int rubricId, List<Article> announcements) {
        insertArticles(rubricId, announcements, true);
    }

    /**
     * Writes the whole batch in one transaction. setTransactionSuccessful is reached only when the
     * loop finishes, so an exception on any item rolls back every row of the batch. A null or
     * empty list returns before a transaction is opened. Rows are only appended; earlier rows for
     * the rubric stay until deleteRubricContent removes them.
     */
    private synchronized void insertArticles(int rubricId, List<Article> articles, boolean isOnlyAnnouncements) {
        if (articles == null || articles.isEmpty()) {
            return;
        }
        db.beginTransaction();
        try {
            for (Article item : articles) {
                ContentValues values = new ContentValues();
                values.put(ARTICLES_COLUMN_ARTICLE_ID, item.getId());
                values.put(ARTICLES_COLUMN_RUBRIC_ID, rubricId);
                values.put(ARTICLES_COLUMN_LINK, item.getLink());

                // An empty original link is replaced by the link. This also changes the passed
                // Article itself, not only the stored row.
                if (item.getOriginalLink().equals("")) {
                    item.setOriginalLink(item.getLink());
                }
                values.put(ARTICLES_COLUMN_ORIGINAL_LINK, item.getOriginalLink());
                values.put(ARTICLES_COLUMN_PREVIEW, item.getPreview());
                values.put(ARTICLES_COLUMN_NAME, item.getName());
                values.put(ARTICLES_COLUMN_DESCRIPTION, item.getDescription());
                values.put(ARTICLES_COLUMN_COMMENTS_QTY, item.getCommentsQty());
                // The type is stored as its integer value, and cursorToArticle maps it back with
                // ArticleType.valueOf(int).
                values.put(ARTICLES_COLUMN_TYPE, item.getType().getValue());
                values.put(ARTICLES_COLUMN_IS_ANNOUNCEMENT, isOnlyAnnouncements ? 1 : 0);
                db.insert(TABLE_ARTICLES, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<Article> getArticles(int rubricId) {
        return getArticles(rubricId, false);
    }

    public ArrayList<Article> getAnnouncements(int rubricId) {
        return getArticles(rubricId, true);
    }

    /**
     * The filter is built from both arguments; for example rubric 7 with announcements gives
     * "rubric_id = 7 and isAnnouncement = 1". Returns null, not an empty list, when no row
     * matches. Order is unspecified because no ORDER BY is given. The rubric and flag columns are
     * not selected, so the returned Articles leave them unset.
     */
    private synchronized ArrayList<Article> getArticles(int rubricId, boolean isOnlyAnnouncements) {
        ArrayList<Article> result = null;
        Cursor cursor = db.query(DBHelper.TABLE_ARTICLES, new String[]{DBHelper.ARTICLES_COLUMN_ARTICLE_ID, DBHelper.ARTICLES_COLUMN_LINK,
                DBHelper.ARTICLES_COLUMN_ORIGINAL_LINK, DBHelper.ARTICLES_COLUMN_PREVIEW,
                DBHelper.ARTICLES_COLUMN_NAME, DBHelper.ARTICLES_COLUMN_DESCRIPTION,
                DBHelper.ARTICLES_COLUMN_COMMENTS_QTY, DBHelper.ARTICLES_COLUMN_TYPE}, DBHelper.ARTICLES_COLUMN_RUBRIC_ID + " = " +
                rubricId + " and " + DBHelper.ARTICLES_COLUMN_IS_ANNOUNCEMENT + " = " + (isOnlyAnnouncements ? 1 : 0),
                null, null, null, null);
        try {
            if (cursor.getCount() == 0) {
                return result;
            }

            result = new ArrayList<Article>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(cursorToArticle(cursor));
                cursor.moveToNext();
            }
        } finally {
            // Closing in finally releases the cursor on the early return, and also when mapping a
            // row throws.
            cursor.close();
        }

        return result;
    }

    /**
     * Removes both regular and announcement rows of the rubric, since the flag is not part of the
     * filter.
     */
    public synchronized void deleteRubricContent(int rubricId) {
        db.delete(DBHelper.TABLE_ARTICLES, ARTICLES_COLUMN_RUBRIC_ID + " = " + rubricId, null);
    }

    /**
     * Each column is found by name, so only the projection's contents matter, not its order;
     * getColumnIndexOrThrow throws if a column is missing.
     */
    private Article cursorToArticle(Cursor cursor) {
        Article article = new Article();
        article.setId(cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.ARTICLES_COLUMN_ARTICLE_ID)));
        article.setLink(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.ARTICLES_COLUMN_LINK)));
        article.setOriginalLink(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.ARTICLES_COLUMN_ORIGINAL_LINK)));
        article.setPreview(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.ARTICLES_COLUMN_PREVIEW)));
        article.setName(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.ARTICLES_COLUMN_NAME)));
        article.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.ARTICLES_COLUMN_DESCRIPTION)));
        article.setCommentsQty(cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.ARTICLES_COLUMN_COMMENTS_QTY)));
        article.setType(ArticleType.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.ARTICLES_COLUMN_TYPE))));
        return article;
    }

    public synchronized void addToFavorite(Object item) {
        // Null input and items already stored are ignored, so adding twice leaves one row. The
        // nested isFavoriteContain call re-enters the monitor already held, which Java allows.
        if (item == null || isFavoriteContain(item)) return;
        ContentValues values = new ContentValues();
        // Only fields marked with @Expose are written. The two registered serializers decide how
        // RubricType and ArticleType appear in the JSON, and dates use this pattern.
        Gson gson = new GsonBuilder().
                registerTypeAdapter(RubricType.class, new RubricTypeSerializer()).
                registerTypeAdapter(ArticleType.class, new ArticleTypeSerializer()).
                excludeFieldsWithoutExposeAnnotation().
                setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        if (item instanceof Rubric) {
            Rubric rubric = (Rubric) item;
            // A rubric of type FORUM is filed under the FORUM category, and any other rubric under
            // PUBLICATION. deleteFromFavorite and isFavoriteContain repeat this rule, so all three
            // must change together.
            FavoriteCategory category = rubric.getType() == RubricType.FORUM ? FavoriteCategory.FORUM : FavoriteCategory.PUBLICATION;
            values.put(FAVORITES_COLUMN_CATEGORY, category.getValue());
            values.put(FAVORITES_COLUMN_TYPE, FavoriteType.RUBRIC.getValue());
            values.put(FAVORITES_COLUMN_ITEM_TITLE, rubric.getNameWithParents());
            values.put(FAVORITES_COLUMN_ITEM_ID, rubric.getId());
            values.put(FAVORITES_COLUMN_ITEM, gson.toJson(rubric));
        } else if (item instanceof Article) {
            Article article = (Article) item;
            values.put(FAVORITES_COLUMN_CATEGORY, FavoriteCategory.PUBLICATION.getValue());
            values.put(FAVORITES_COLUMN_TYPE, FavoriteType.ARTICLE.getValue());
            values.put(FAVORITES_COLUMN_ITEM_TITLE, article.getName());
            values.put(FAVORITES_COLUMN_ITEM_ID, article.getId());
            values.put(FAVORITES_COLUMN_ITEM, gson.toJson(article));
        } else if (item instanceof ArticleTag) {
            ArticleTag tag = (ArticleTag) item;
            values.put(FAVORITES_COLUMN_CATEGORY, FavoriteCategory.PUBLICATION.getValue());
            values.put(FAVORITES_COLUMN_TYPE, FavoriteType.TAG.getValue());
            values.put(FAVORITES_COLUMN_ITEM_TITLE, tag.getTagName());
            values.put(FAVORITES_COLUMN_ITEM_ID, tag.getTagId());
            values.put(FAVORITES_COLUMN_ITEM, gson.toJson(tag));
        } else if (item instanceof ForumTopic) {
            ForumTopic topic = (ForumTopic) item;
            values.put(FAVORITES_COLUMN_CATEGORY, FavoriteCategory.FORUM.getValue());
            values.put(FAVORITES_COLUMN_TYPE, FavoriteType.TOPIC.getValue());
            values.put(FAVORITES_COLUMN_ITEM_TITLE, topic.getTitle());
            values.put(FAVORITES_COLUMN_ITEM_ID, topic.getId());
            values.put(FAVORITES_COLUMN_ITEM, gson.toJson(topic));
        } else {
            // An unsupported class throws before anything is inserted.
            throw new IllegalArgumentException(item.getClass().getSimpleName() + " isn't supported");
        }
        db.insert(TABLE_FAVORITES, null, values);
    }

    /**
     * Derives the key triple exactly as addToFavorite does. For example, a ForumTopic with id 15
     * deletes rows with TOPIC's type value, item_id 15 and FORUM's category value. A null item is
     * ignored, and an unsupported class throws IllegalArgumentException.
     */
    public synchronized void deleteFromFavorite(Object item) {
        if (item == null) return;
        int category;
        int type;
        int itemId;
        if (item instanceof Rubric) {
            Rubric rubric = (Rubric) item;
            FavoriteCategory tmpCategory = rubric.getType() == RubricType.FORUM ? FavoriteCategory.FORUM : FavoriteCategory.PUBLICATION;
            category = tmpCategory.getValue();
            type = FavoriteType.RUBRIC.getValue();
            itemId = rubric.getId();
        } else if (item instanceof Article) {
            Article article = (Article) item;
            category = FavoriteCategory.PUBLICATION.getValue();
            type = FavoriteType.ARTICLE.getValue();
            itemId = article.getId();
        } else if (item instanceof ArticleTag) {
            ArticleTag tag = (ArticleTag) item;
            category = FavoriteCategory.PUBLICATION.getValue();
            type = FavoriteType.TAG.getValue();
            itemId = tag.getTagId();
        } else if (item instanceof ForumTopic) {
            ForumTopic topic = (ForumTopic) item;
            category = FavoriteCategory.FORUM.getValue();
            type = FavoriteType.TOPIC.getValue();
            itemId = topic.getId();
        } else {
            throw new IllegalArgumentException(item.getClass().getSimpleName() + " isn't supported");
        }
        db.delete(TABLE_FAVORITES, FAVORITES_COLUMN_TYPE + "=" + type + " and " + FAVORITES_COLUMN_ITEM_ID +
                "=" + itemId + " and " + FAVORITES_COLUMN_CATEGORY + "=" + category, null);
    }

    /**
     * Deletes by the local _id row key, as read into Favorite's id, not by the item's server id.
     */
    public synchronized void deleteFromFavorite(int id) {
        db.delete(TABLE_FAVORITES, FAVORITES_COLUMN_ID + "=" + id, null);
    }

    /**
     * An unsupported class throws IllegalArgumentException rather than returning false; a null
     * item returns false.
     */
    public synchronized boolean isFavoriteContain(Object item) {
        if (item == null) return false;
        int category;
        int type;
        int itemId;
        if (item instanceof Rubric) {
            Rubric rubric = (Rubric) item;
            FavoriteCategory tmpCategory = rubric.getType() == RubricType.FORUM ? FavoriteCategory.FORUM : FavoriteCategory.PUBLICATION;
            category = tmpCategory.getValue();
            type = FavoriteType.RUBRIC.getValue();
            itemId = rubric.getId();
        } else if (item instanceof Article) {
            Article article = (Article) item;
            category = FavoriteCategory.PUBLICATION.getValue();
            type = FavoriteType.ARTICLE.getValue();
            itemId = article.getId();
        } else if (item instanceof ArticleTag) {
            ArticleTag tag = (ArticleTag) item;
            category = FavoriteCategory.PUBLICATION.getValue();
            type = FavoriteType.TAG.getValue();
            itemId = tag.getTagId();
        } else if (item instanceof ForumTopic) {
            ForumTopic topic = (ForumTopic) item;
            category = FavoriteCategory.FORUM.getValue();
            type = FavoriteType.TOPIC.getValue();
            itemId = topic.getId();
        } else {
            throw new IllegalArgumentException(item.getClass().getSimpleName() + " isn't supported");
        }
        Cursor cursor = db.rawQuery("select count(*) from " + TABLE_FAVORITES + " where " +
                FAVORITES_COLUMN_TYPE + "=" + type + " and " + FAVORITES_COLUMN_ITEM_ID +
                "=" + itemId + " and " + FAVORITES_COLUMN_CATEGORY + "=" + category, null);
        // count(*) always yields exactly one row, so moveToFirst and getInt(0) need no empty
        // check.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    /**
     * Updates every cached row with this article id, across all rubrics and both announcement
     * states.
     */
    public synchronized void updateArticleQty(int articleId, int qty) {
        ContentValues values = new ContentValues();
        values.put(ARTICLES_COLUMN_COMMENTS_QTY, qty);
        db.update(TABLE_ARTICLES, values, ARTICLES_COLUMN_ARTICLE_ID + "=" + articleId, null);
    }

    /**
     * Returns null rather than an empty list when the category has no favorites. Rows come back in
     * no specified order.
     */
    public synchronized ArrayList<Favorite> getFavorites(FavoriteCategory category) {
        ArrayList<Favorite> result = null;
        Cursor cursor = db.query(TABLE_FAVORITES, new String[]{DBHelper.FAVORITES_COLUMN_ID, DBHelper.FAVORITES_COLUMN_ITEM_ID,
                DBHelper.FAVORITES_COLUMN_TYPE, DBHelper.FAVORITES_COLUMN_ITEM_TITLE,
                DBHelper.FAVORITES_COLUMN_ITEM}, DBHelper.FAVORITES_COLUMN_CATEGORY + " = " + category.getValue(),
                null, null, null, null);
        try {
            if (cursor.getCount() == 0) {
                return result;
            }

            result = new ArrayList<Favorite>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(cursorToFavorite(cursor));
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * The category column is not read, because the query already filtered on it. The item stays as
     * raw JSON text, for the caller to deserialize according to the type.
     */
    private Favorite cursorToFavorite(Cursor cursor) {
        Favorite favorite = new Favorite();
        favorite.setId(cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.FAVORITES_COLUMN_ID)));
        favorite.setItemId(cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.FAVORITES_COLUMN_ITEM_ID)));
        favorite.setType(FavoriteType.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(DBHelper.FAVORITES_COLUMN_TYPE))));
        favorite.setItemTitle(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.FAVORITES_COLUMN_ITEM_TITLE)));
        favorite.setItem(cursor.getString(cursor.getColumnIndexOrThrow(DBHelper.FAVORITES_COLUMN_ITEM)));
        return favorite;
    }
}
