/*
 * Reads and writes offline-registration state and the app GUID in the default shared preferences,
 * keyed by string resources. One editor is created in the constructor and reused, and each setter
 * commits synchronously before returning.
 */
package solnora.apps.astute.lockvue.network;

import solnora.apps.astute.lockvue.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class RegistrationPrefs {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Context context;
    private final String prefsName = "OfflineRegistration";

    public RegistrationPrefs(Context ctx) {
        this.context = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        editor = prefs.edit();
    }

    public boolean isOfflineRegistered() {
        String key = context.getString(R.string.offlineRegistered);
        // A missing key and a stored false both give false, so only an explicit true counts as
        // registered.
        if (prefs.contains(key)) {
            return prefs.getBoolean(key, false);
        }

        return false;
    }

    public void setOfflineRegistered(boolean status) {
        String key = context.getString(R.string.offlineRegistered);
        editor.putBoolean(key, status);
        editor.commit();
    }

    public void setAppGuid(String guid) {
        String key = context.getString(R.string.APPGUID);
        editor.putString(key, guid);
        editor.commit();
    }
}
