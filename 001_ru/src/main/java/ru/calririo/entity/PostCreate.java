/*
 * Abstract base for a post being composed. It holds the author's name, email, text, the userpic
 * and two flags, and each subclass adds the post's target and any pictures. Every field starts
 * null or false until set.
 */
package ru.calririo.entity;

/**
 * Fields the new-comment, new-topic and new-message forms share.
 */
public abstract class PostCreate {

    private String username;
    private String email;
    private String text;
    private String userpicSrc;
    private UserPicType userpicType;
    /**
     * False unless the form sets it; it has no effect inside this class.
     */
    private boolean signUpForUpdates;
    /**
     * Defaults to false; this class only stores the flag.
     */
    private boolean translitFlag;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUserpicSrc() {
        return userpicSrc;
    }

    public UserPicType getUserpicType() {
        return userpicType;
    }

    /**
     * Sets source and type in one call so the two always describe the same picture. Neither has a
     * setter of its own.
     */
    public void setUserpic(String src, UserPicType type) {
        this.userpicSrc = src;
        this.userpicType = type;
    }

    public boolean isSignUpForUpdates() {
        return signUpForUpdates;
    }

    public void setSignUpForUpdates(boolean signUpForUpdates) {
        this.signUpForUpdates = signUpForUpdates;
    }

    public boolean isTranslitFlag() {
        return translitFlag;
    }

    public void setTranslitFlag(boolean translitFlag) {
        this.translitFlag = translitFlag;
    }
}
