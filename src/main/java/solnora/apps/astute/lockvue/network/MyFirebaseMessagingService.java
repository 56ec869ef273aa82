package solnora.apps.astute.lockvue.network;

import solnora.apps.astute.lockvue.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final String tag = "FirebaseMsgSvc";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @Override
    public void a(com.google.firebase.messaging.d remoteMessage) {
        Log.d(tag, "From: " + remoteMessage.a());
        // Data payload is only logged; it is never stored or acted on.
        if (remoteMessage.b().size() > 0) {
            Log.d(tag, "Message data payload: " + remoteMessage.b());
        }

        // Only messages with a notification part carry the verification token; others just get
        // logged.
        if (remoteMessage.c() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            editor = prefs.edit();
            // The notification body itself is taken as the app verification token.
            String verificationToken = remoteMessage.c().a();
            Log.d(tag, "Message notification body received");
            editor.putString(getString(R.string.AppVerificationToken), verificationToken);
            editor.commit();
            // Broadcast action and extra name are both the AppVerificationToken key, so listeners
            // must use that string.
            broadcastToken(getString(R.string.AppVerificationToken), verificationToken);
        }
    }

    @Override
    public void a() {
        super.a();

    }

    private void broadcastToken(String e, String value) {
        Intent i = new Intent(e);
        i.putExtra(e, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
