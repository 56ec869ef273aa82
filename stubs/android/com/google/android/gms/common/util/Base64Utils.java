package com.google.android.gms.common.util;

import android.util.Base64;

/**
 * Stand-in for Play services' Base64Utils: bytes to Base64 text on one line.
 */
public class Base64Utils {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
