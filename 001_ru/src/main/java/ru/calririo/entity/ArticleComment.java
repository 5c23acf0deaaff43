/*
 * Read-only serializable comment on an article. It has getters only, so its fields are filled by
 * deserialization or reflection, and any field the source leaves out stays null or 0.
 */
package ru.calririo.entity;

import java.io.Serializable;
import java.util.Date;

public class ArticleComment implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private int number;
    private String username;
    private String userpic;
    private String userprofileLink;
    private String text;
    private Date createdAt;

    public int getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getUsername() {
        return username;
    }

    public String getUserpic() {
        return userpic;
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
}
