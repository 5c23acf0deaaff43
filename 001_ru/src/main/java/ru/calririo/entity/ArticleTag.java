/*
 * Tag whose articles are loaded page by page. Gson fills tagId and tagName, while loadStartTime,
 * loadedItemsCount and hasMoreContent hold paging state that callers update through the setters.
 * PAGE_SIZE fixes a page at 20 items.
 */
package ru.calririo.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ArticleTag implements Serializable {
    private static final long serialVersionUID = 1L;


    @Expose private int tagId;
    
    @Expose private String tagName = "";
   
    /**
     * Holds -1 until setLoadStartTime is first called.
     */
    private long loadStartTime = -1L;
    
    private int loadedItemsCount = 0;

    private boolean hasMoreContent = false;
    

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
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
    
    public static final int PAGE_SIZE = 20;
    
    public int getPageSize() {
        return PAGE_SIZE;
    }
}
