package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId: the app's messaging token, made once per install
 * and kept in the app's preferences. Making it starts the app's FirebaseInstanceIdService, as
 * Firebase does when the token is refreshed.
 */
public class FirebaseInstanceId {
    private static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";
    private static FirebaseInstanceId instance;

    private final Application app;

    private FirebaseInstanceId(Application app) {
        this.app = app;
    }

    /** One instance for each application (Firebase finds the application itself, too). */
    public static synchronized FirebaseInstanceId getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.iid", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
            Intent refresh = new Intent(INSTANCE_ID_EVENT).setPackage(app.getPackageName());
            ResolveInfo service = app.getPackageManager().resolveService(refresh, 0);
            if (service != null) {
                refresh.setComponent(new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name));
                app.startService(refresh);
            }
        }
        return token;
    }
}
