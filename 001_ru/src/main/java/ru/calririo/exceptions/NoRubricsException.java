/*
 * Checked exception offering no-argument, message-only and message-plus-cause constructors, each
 * passing its arguments unchanged to Exception.
 */
package ru.calririo.exceptions;

public class NoRubricsException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoRubricsException() {
        super();
    }

    public NoRubricsException(String detailMessage) {
        super(detailMessage);
    }

    public NoRubricsException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
