/*
 * Two small list helpers: a growable copy of an array and a null-or-empty check.
 */
package com.jalvibex.library.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public static <T> List<T> toList(T[] array) {
        // Wraps Arrays.asList in an ArrayList so the copy can be resized, which the fixed-size
        // view cannot.
        return new ArrayList<T>(Arrays.asList(array));
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
