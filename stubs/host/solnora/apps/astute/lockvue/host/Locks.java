package solnora.apps.astute.lockvue.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;

import solnora.apps.astute.lockvue.bluetooth.LockVueBLESDK;

/** Placeholder until the lock stand-ins land. */
public class Locks {
    public static void install(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LockVueBLESDK.class),
                Robolectric.buildService(LockVueBLESDK.class).create().get().onBind(null));
    }

    public static void bringInRange(String lockId) {
    }

    public static void takeAway(String lockId) {
    }
}
