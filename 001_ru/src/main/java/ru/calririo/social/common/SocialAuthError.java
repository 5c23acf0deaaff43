/*
 * Throwable carrying a message plus a separate inner exception; SocialAuthDialog stores the
 * failing URL as that inner exception's message.
 */
package ru.calririo.social.common;

public class SocialAuthError extends Throwable {

    private static final long serialVersionUID = 1L;

    private Exception innerException;

    public SocialAuthError(String message, Exception innerException) {
        super(message);
        this.innerException = innerException;
    }

    public Exception getInnerException() {
        return innerException;
    }

}
