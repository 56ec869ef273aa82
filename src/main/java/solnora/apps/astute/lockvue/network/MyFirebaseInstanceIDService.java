/*
 * Keeps the app's Firebase messaging token current. On a refresh, the new token is written to
 * default shared preferences and then announced with a local broadcast. The preference key, Intent
 * action and extra name all use the FCMToken string resource, so a receiver for that action reads
 * the token from the extra of the same name.
 */
package solnora.apps.astute.lockvue.network;

import solnora.apps.astute.lockvue.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private final String tag = "FirebaseInstanceIDSvc";
    private SharedPreferences prefs;

    public MyFirebaseInstanceIDService() {

    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor edit = prefs.edit();
        Log.d(tag, "Refreshed token received");
        edit.putString(getString(R.string.FCMToken), refreshedToken);
        // commit writes synchronously, so the token is stored before the broadcast goes out.
        edit.commit();
        broadcastToken(getString(R.string.FCMToken), refreshedToken);
    }

    private void broadcastToken(String action, String value) {
        Intent i = new Intent(action);
        i.putExtra(action, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
