package com.garlavo.android.common.application.extra;

/**
 * Implemented by the enums that name intent extras and broadcast actions; see {@link Extras#key(ExtraKey)}.
 */
public interface ExtraKey {

    String name();
}
