/*
 * Prepares process-wide storage and session state when the app starts, before any activity runs.
 */
package solnora.apps.astute.lockvue.application;

import android.app.Application;

import solnora.apps.astute.lockvue.common.AppSession;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(getApplicationContext());
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("default.realm")
                .schemaVersion(0L)
                .deleteRealmIfMigrationNeeded()
                .build();
        // Registered before the session is initialised, so Realm.getDefaultInstance() calls from
        // then on open this file; a schema change deletes the stored data instead of migrating it.
        Realm.setDefaultConfiguration(config);
        AppSession.getInstance().init(this);
    }

}
