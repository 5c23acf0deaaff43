package ru.calririo.social.common;

/**
 * Each authorization attempt ends in at most one of these three callbacks.
 */
public interface SocialAuthListener {

    /**
     * Callback method, called after on completion of successful authentication.
     */
    void onAuthSucceed();

    /**
     * Callback method, called if authentication is not successful.
     * 
     * @param error
     */
    void onAuthFail(String error);

    /**
     * Callback method, called if authentication is cancelled.
     */
    void onAuthCancel();
}
