/*
 * Holds a single constant, the library's log tag, and nothing else.
 */
package com.jalvibex.library;

public class Jalvibex {
    public static final String LOG_TAG = "Jalvibex";
}
