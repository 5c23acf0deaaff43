package ru.calririo.entity;

import java.util.List;

/**
 * New-topic form: the fields PostCreate shares, plus the rubric id, the topic title and a list of
 * picture strings.
 */
public class ForumTopicCreate extends PostCreate {

    /**
     * -1 sends no rubric.
     */
    private int rubricId;
    private String title;
    /**
     * Null until setPics is called; the setter stores the given list itself.
     */
    private List<String> pics;

    public int getRubricId() {
        return rubricId;
    }

    public void setRubricId(int rubricId) {
        this.rubricId = rubricId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getPics() {
        return pics;
    }

    public void setPics(List<String> pics) {
        this.pics = pics;
    }
}
