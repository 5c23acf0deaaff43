/*
 * Paging state for a keyword search: the keyword, when loading started, how many results are
 * loaded and whether more remain. Unlike ArticleTag, it carries no Gson annotations.
 */
package ru.calririo.entity;

import java.io.Serializable;

public class Search implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Null until setKeyword is called, because no default is given.
     */
    private String keyword;
    
    /**
     * Holds -1 until setLoadStartTime is first called.
     */
    private long loadStartTime = -1L;
    
    private int loadedItemsCount = 0;

    private boolean hasMoreContent = false;
    

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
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
     * Pages hold 20 results, the same size ArticleTag and Rubric use.
     */
    public static final int PAGE_SIZE = 20;
    
    public int getPageSize() {
        return PAGE_SIZE;
    }
}
