package com.garlavo.android.common.util;

/**
 * Parsing that gives a default instead of throwing on null or bad text.
 */
public final class ParseUtil {

    private ParseUtil() {
    }

    public static long parseLong(String value, long def) {
        if (value == null) return def;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseInt(String value, int def) {
        if (value == null) return def;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * True only for "true" in any letter case, surrounding blanks ignored.
     */
    public static boolean parseBoolean(String value) {
        return value != null && "true".equalsIgnoreCase(value.trim());
    }
}
