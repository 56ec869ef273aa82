package com.google.android.gms.common.util;

import android.util.Base64;

/**
 * Stand-in for Play services' Base64Utils (shrunk to b): bytes to Base64 text on one line.
 */
public class b {
    /** encode */
    public static String a(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
