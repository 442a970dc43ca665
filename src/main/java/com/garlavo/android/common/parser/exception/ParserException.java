package com.garlavo.android.common.parser.exception;

/**
 * An answer was received but could not be parsed into the expected structure.
 */
public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
