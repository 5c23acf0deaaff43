package ru.calririo.entity;

/**
 * Opening message of a topic: a ForumTopicMessage that also carries the topic title.
 */
public class ForumTopicFirstMessage extends ForumTopicMessage {
    private static final long serialVersionUID = 1L;

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
