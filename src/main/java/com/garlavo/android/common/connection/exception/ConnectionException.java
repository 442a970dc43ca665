package com.garlavo.android.common.connection.exception;

/**
 * A request could not be sent or its answer could not be read (no network, refused, time-out, HTTP error).
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
