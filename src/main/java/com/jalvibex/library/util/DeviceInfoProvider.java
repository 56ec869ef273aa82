/*
 * Reads device facts from the Android framework: status bar height, screen and display metrics,
 * screen width, orientation and network reachability. Each method queries the system afresh and
 * keeps no state between calls. getScreenMetrics falls back to getDisplayMetrics when no activity
 * is given, and getScreenWidth goes through getDisplayMetrics.
 */
package com.jalvibex.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceInfoProvider {

    public enum Reachability { NotReachable, ReachableViaWiFi, ReachableViaMobile }

    public int getStatusBarHeight(Context context) {
        // Looks up the framework's own dimen resource by name; an id of 0 means it does not exist
        // on this device, which gives a height of 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    // The whole display, also when no activity is shown.
    public DisplayMetrics getScreenMetrics(Activity activity) {
        if (activity == null) {
            return getDisplayMetrics(null);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public DisplayMetrics getDisplayMetrics(Context context) {
        // With a null context the system resources are used, so callers without a context still
        // get metrics.
        return context != null ? context.getResources().getDisplayMetrics()
                : android.content.res.Resources.getSystem().getDisplayMetrics();
    }

    public int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    // An ActivityInfo.SCREEN_ORIENTATION_* value.
    public int getScreenOrientation(Context context) {
        // Only a landscape configuration maps to landscape; square or undefined configurations
        // report portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public Reachability getReachability(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return Reachability.NotReachable;
        }
        // Any connected network type other than Wi-Fi, ethernet for example, is reported as
        // mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? Reachability.ReachableViaWiFi : Reachability.ReachableViaMobile;
    }
}
