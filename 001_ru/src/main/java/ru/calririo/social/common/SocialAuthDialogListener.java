package ru.calririo.social.common;

import android.os.Bundle;

/**
 * A SocialAuthDialog makes at most one of these three calls, then dismisses itself.
 */
public interface SocialAuthDialogListener {

    /**
     * Method called on completion of successful authetication.
     * 
     * @param values
     */
    void onComplete(Bundle values);

    /**
     * Вызывается если ошибка авторизации.
     * 
     * @param error
     */
    void onError(SocialAuthError error);

    /**
     * Вызывается, если пользователь кансель.
     */
    void onCancel();
}
