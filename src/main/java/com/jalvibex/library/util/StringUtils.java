/*
 * String helpers: the platform line separator and a null-or-empty check.
 */
package com.jalvibex.library.util;

public class StringUtils {

    public static String getLineSeparator() {
        return System.getProperty("line.separator");
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
