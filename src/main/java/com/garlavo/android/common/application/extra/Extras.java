package com.garlavo.android.common.application.extra;

public final class Extras {

    private Extras() {
    }

    /**
     * A stable key distinct for every constant: the enum's canonical name and the constant's, e.g.
     * "com.garlavo.android.snlive.K.ALERT.NOTIFICATION" (also a broadcast action, so no '$').
     */
    public static String key(ExtraKey key) {
        return ((Enum<?>) key).getDeclaringClass().getCanonicalName() + "." + key.name();
    }
}
