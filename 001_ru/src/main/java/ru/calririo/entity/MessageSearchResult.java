package ru.calririo.entity;

/**
 * A forum message found by keyword, with its topic's id, title, link and message count.
 */
public class MessageSearchResult {
    private int id;
    private int topicId;
    private String title;
    private String text;
    private String link;
    private int messagesQty;

    public int getId() {
        return id;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    public int getMessagesQty() {
        return messagesQty;
    }
}
