package com.garlavo.android.account.common.exception;

/**
 * Wraps whatever went wrong while loading account (lib) configuration.
 */
public class GarlavoAccountException extends Exception {

    public GarlavoAccountException(Throwable cause) {
        super(cause);
    }
}
