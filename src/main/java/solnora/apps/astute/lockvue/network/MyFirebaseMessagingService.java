/*
 * Receives Firebase messages and treats the body of a notification message as the app verification
 * token. Data payloads are only logged. When a notification part is present, its body is committed
 * to default shared preferences under the AppVerificationToken key. It is then broadcast locally,
 * with that same string as both Intent action and extra name, as the token service does for the
 * FCM token.
 */
package solnora.apps.astute.lockvue.network;

import solnora.apps.astute.lockvue.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private final String tag = "FirebaseMsgSvc";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(tag, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getData().size() > 0) {
            Log.d(tag, "Message data payload: " + remoteMessage.getData());
        }

        // A message with no notification part changes nothing in preferences and sends no
        // broadcast.
        if (remoteMessage.getNotification() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            editor = prefs.edit();
            String verificationToken = remoteMessage.getNotification().getBody();
            Log.d(tag, "Message notification body received");
            editor.putString(getString(R.string.AppVerificationToken), verificationToken);
            editor.commit();
            broadcastToken(getString(R.string.AppVerificationToken), verificationToken);
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();

    }

    private void broadcastToken(String action, String value) {
        Intent i = new Intent(action);
        i.putExtra(action, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
