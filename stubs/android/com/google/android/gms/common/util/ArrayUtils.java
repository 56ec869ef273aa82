package com.google.android.gms.common.util;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for Play services' ArrayUtils, with the one helper the app calls.
 */
public class ArrayUtils {
    public static byte[] concatByteArrays(byte[]... arrays) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            out.write(array, 0, array.length);
        }
        return out.toByteArray();
    }
}
