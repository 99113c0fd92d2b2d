package com.zendenex.app.model.extensions;

public class StringHelper {

    /**
     * Null-safe: two nulls are equal, and null never equals a string.
     */
    public static boolean EqualsIgnoreCase(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equalsIgnoreCase(str2);
    }
}
