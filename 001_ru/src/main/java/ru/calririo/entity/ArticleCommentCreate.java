/*
 * New-comment form: the fields PostCreate shares, plus the id and integer type of the entity the
 * comment is attached to.
 */
package ru.calririo.entity;

public class ArticleCommentCreate extends PostCreate {

    private int entityId;
    private int entityType;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityType() {
        return entityType;
    }

    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }
}
