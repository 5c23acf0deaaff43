/*
 * Serializable article record in which only the fields marked @Expose take part in Gson
 * exposure-based mapping. The text fields start non-null, so an article built without them returns
 * empty text rather than null. loadStartTime, loadedItemsCount and hasMoreContent hold loading
 * state for the list and are left out of that JSON.
 */
package ru.calririo.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Article implements Serializable {
    private static final long serialVersionUID = 1L;

    @Expose private int id;

    @Expose private String name = "";

    @Expose private String description = "";

    @Expose private String preview = "";

    @Expose private String link = "";

    @Expose private String originalLink = "";

    @Expose private int commentsQty;

    @Expose private ArticleType type;

    /**
     * Has a getter but no setter, so only deserialization or reflection ever fills it; it stays 0
     * otherwise.
     */
    @Expose private int entityType;

    /**
     * Stays -1 until a load start is recorded through setLoadStartTime, so -1 reads as "no load
     * started yet".
     */
    private long loadStartTime = -1L;

    /**
     * Starts at 0 and changes only through its setter; nothing here keeps it in step with
     * hasMoreContent.
     */
    private int loadedItemsCount = 0;

    private boolean hasMoreContent = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getOriginalLink() {
        return originalLink;
    }

    public void setOriginalLink(String originalLink) {
        this.originalLink = originalLink;
    }

    public int getCommentsQty() {
        return commentsQty;
    }

    public void setCommentsQty(int commentsQty) {
        this.commentsQty = commentsQty;
    }

    public ArticleType getType() {
        return type;
    }

    public void setType(ArticleType type) {
        this.type = type;
    }

    public int getEntityType() {
        return entityType;
    }

    public long getLoadStartTime() {
        return loadStartTime;
    }

    public void setLoadStartTime(long loadStartTime) {
        this.loadStartTime = loadStartTime;
    }

    public int getLoadedItemsCount() {
        return loadedItemsCount;
    }

    public void setLoadedItemsCount(int loadedItemsCount) {
        this.loadedItemsCount = loadedItemsCount;
    }

    public boolean hasMoreContent() {
        return hasMoreContent;
    }

    public void setHasMoreContent(boolean hasMoreContent) {
        this.hasMoreContent = hasMoreContent;
    }

    /**
     * One fixed page size for every article; getPageSize returns this constant, not per-instance
     * state.
     */
    public static final int PAGE_SIZE = 20;

    public int getPageSize() {
        return PAGE_SIZE;
    }
}
