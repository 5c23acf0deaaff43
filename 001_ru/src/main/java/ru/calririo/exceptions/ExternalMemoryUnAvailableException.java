/*
 * Checked exception with the three usual constructor forms: none, a message only, or a message
 * plus a cause, each handed straight to Exception.
 */
package ru.calririo.exceptions;

public class ExternalMemoryUnAvailableException extends Exception {

    private static final long serialVersionUID = -2866190870951785402L;

    public ExternalMemoryUnAvailableException() {
    }

    public ExternalMemoryUnAvailableException(String detailMessage) {
        super(detailMessage);
    }

    public ExternalMemoryUnAvailableException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
