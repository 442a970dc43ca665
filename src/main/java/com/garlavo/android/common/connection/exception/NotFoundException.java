package com.garlavo.android.common.connection.exception;

/**
 * The requested resource does not exist (HTTP 404, or a missing file or asset).
 */
public class NotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
