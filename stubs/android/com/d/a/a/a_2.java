package com.d.a.a;

import android.os.Build;

/**
 * Stand-in for DeviceName (com.jaredrummler.android.device, shrunk to a_2): the device's model
 * name as Build reports it.
 */
public class a_2 {
    /** getDeviceName */
    public static String a() {
        return Build.MODEL;
    }
}
