package ru.calririo.entity;

import java.util.List;

/**
 * New-message form: the fields PostCreate shares, plus the id of the target topic and a list of
 * picture strings.
 */
public class ForumTopicMessageCreate extends PostCreate {

    private int topicId;
    private List<String> pics;

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public List<String> getPics() {
        return pics;
    }

    public void setPics(List<String> pics) {
        this.pics = pics;
    }
}
