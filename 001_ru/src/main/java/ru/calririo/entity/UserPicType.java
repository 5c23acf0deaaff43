/*
 * Kinds of user picture source, whose toString gives the lowercase text "link" or "file".
 */
package ru.calririo.entity;

public enum UserPicType {
    LINK("link"),
    FILE("file");

    private String value;

    private UserPicType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
