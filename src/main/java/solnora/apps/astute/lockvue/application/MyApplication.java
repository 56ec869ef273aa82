package solnora.apps.astute.lockvue.application;

import android.app.Application;

import solnora.apps.astute.lockvue.common.AppSession;

import io.realm.t;
import io.realm.RealmConfiguration;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        t.init(getApplicationContext());
        RealmConfiguration config = new RealmConfiguration.Builder()
                .a("default.realm")
                .schemaVersion(0L)
                .a()
                .build();
        t.b(config);
        AppSession.getInstance().init(this);
    }

}
