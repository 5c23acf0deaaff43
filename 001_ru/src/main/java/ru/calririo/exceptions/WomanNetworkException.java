/*
 * Checked exception that only has the default no-argument constructor.
 */
package ru.calririo.exceptions;

public class WomanNetworkException extends Exception {

    private static final long serialVersionUID = 1L;

}
