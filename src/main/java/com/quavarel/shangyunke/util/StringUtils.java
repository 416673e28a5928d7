package com.quavarel.shangyunke.util;

public class StringUtils {

    /**
     * null or "" is empty.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * null, "" or only whitespace is blank.
     */
    public static boolean isBlank(CharSequence text) {
        return isEmpty(text) || text.toString().trim().isEmpty();
    }
}
