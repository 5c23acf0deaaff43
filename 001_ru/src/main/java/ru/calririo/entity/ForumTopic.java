/*
 * Serializable forum topic. Id, title, message count and link carry @Expose for Gson mapping,
 * while currentPage, maxPage and period hold viewing state that stays outside that JSON.
 */
package ru.calririo.entity;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class ForumTopic implements Serializable {
    private static final long serialVersionUID = 1L;

    @Expose private int id;

    @Expose private String title = "";

    @Expose private int messagesQty;

    @Expose private String link = "";

    /**
     * Pages count from 1. A fresh topic has both values at 1, so it reads as a single page with
     * the first one open. The setters store any value as given, with no check that currentPage
     * stays within 1..maxPage.
     */
    private int currentPage = 1;

    private int maxPage = 1;

    /**
     * Sort period defaults to ALL until the view changes it.
     */
    private ForumSortPeriod period = ForumSortPeriod.ALL;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMessagesQty() {
        return messagesQty;
    }

    public void setMessagesQty(int messagesQty) {
        this.messagesQty = messagesQty;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getMaxPage() {
        return maxPage;
    }

    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public ForumSortPeriod getPeriod() {
        return period;
    }

    public void setPeriod(ForumSortPeriod period) {
        this.period = period;
    }
}
