/*
 * User profile record. Every field except userToken has only a getter and so comes from
 * deserialization or reflection. The token has a setter and can be attached to the profile after
 * it is built.
 */
package ru.calririo.entity;

public class UserProfile {
    private String nickname;
    private String login;
    private String email;
    private String userpicLink;
    private String userprofileLink;
    private String userToken;

    public String getNickname() {
        return nickname;
    }

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }

    public String getUserpicLink() {
        return userpicLink;
    }

    public String getUserprofileLink() {
        return userprofileLink;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }
}
