package com.garlavo.android.common.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null, empty, or text made only of characters up to the space (what trim removes).
     */
    public static boolean isBlankSpace(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * True for null, empty, or text made only of white space in the Unicode sense.
     */
    public static boolean isAllBlankSpace(String s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i)) && !Character.isSpaceChar(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }
}
