package ru.calririo.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Serializable message of a forum topic, exposed through getters only. Its fields therefore come
 * from deserialization or reflection, not from setters. A field the source leaves out stays null
 * or 0; pics, for example, is then null rather than an empty list. topicId ties the message to its
 * ForumTopic.
 */
public class ForumTopicMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int topicId;
    private int number;
    private String username;
    private String userpicLink;
    private String userprofileLink;
    private String text;
    private Date createdAt;
    private List<String> pics;

    public int getId() {
        return id;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getNumber() {
        return number;
    }

    public String getUsername() {
        return username;
    }

    public String getUserpicLink() {
        return userpicLink;
    }

    public String getUserprofileLink() {
        return userprofileLink;
    }

    public String getText() {
        return text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public List<String> getPics() {
        return pics;
    }
}
