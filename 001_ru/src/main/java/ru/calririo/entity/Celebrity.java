/*
 * Celebrity record with tag identifiers and first and last names. getLTagName builds a display
 * name, last name first, and caches it.
 */
package ru.calririo.entity;

import java.io.Serializable;

public class Celebrity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String lTagName;
    private int tagId;
    private String tagName = "";
    /**
     * Both names start as a single space, so an untouched record yields three spaces from
     * getLTagName: space, separator, space.
     */
    private String celebrityFName = " ";
    private String celebrityLName = " ";

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }
    
    public String getLTagName() {
        // Computed once and then cached, so later setter calls on the name fields do not change
        // the result.
        if(lTagName == null) {
            if(celebrityLName == null && celebrityFName == null) {
                lTagName = "";
            } else if(celebrityLName != null && celebrityFName == null) {
                lTagName = celebrityLName;
            } else if(celebrityLName == null && celebrityFName != null) {
                lTagName = celebrityFName;
            } else {
                // For example, last "Ivanov" and first "Ivan" give "Ivanov Ivan"; the separator is
                // added only when both parts are non-empty.
                StringBuilder b = new StringBuilder(celebrityLName);
                if(b.length() > 0 && celebrityFName.length() > 0) {
                    b.append(" ");
                }
                b.append(celebrityFName);
                lTagName = b.toString();
            }
        }
        return lTagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getCelebrityFName() {
        // A null name reads back as "#" rather than null.
        return celebrityFName == null ? "#" : celebrityFName;
    }

    public void setCelebrityFName(String celebrityFName) {
        this.celebrityFName = celebrityFName;
    }

    public String getCelebrityLName() {
        return celebrityLName == null ? "#" : celebrityLName;
    }

    public void setCelebrityLName(String celebrityLName) {
        this.celebrityLName = celebrityLName;
    }

}
