package ru.calririo.exceptions;

/**
 * Error reported by the server in the response meta block; the message is meta.message.
 */
public class WomanApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public WomanApiException(String message, int code) {
        super(message);
    }

}
