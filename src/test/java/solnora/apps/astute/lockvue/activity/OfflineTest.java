/*
 * Covers the offline path from start to use. At start the app registers with the messaging token
 * and a device identifier. The next sign-in stores the offline lock data, and the test unwraps its
 * key with the keystore. Offline mode lists the cached locks with their permissions. Events stored
 * while offline are uploaded at the next fetch, and a refused one stays in the local store. A
 * refused location request in offline mode leads to an explanation.
 */
package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.client.api.model.OfflineData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import solnora.apps.astute.lockvue.AppTest;
import solnora.apps.astute.lockvue.crypto.KeystoreRsa;
import solnora.apps.astute.lockvue.f.LockRecord;
import solnora.apps.astute.lockvue.f.LockStore;

public class OfflineTest extends AppTest {

    @Test
    public void registersAtStartAndKeepsTheOfflineDataOfTheNextFetch() {
        // Waiting lets the start-up registration finish before its preferences are read.
        phone.waitMs(1000);
        // The stored token must be the one the messaging instance hands out, so registration used
        // the current token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("FCMToken", null));
        assertTrue(prefs.getBoolean("offlineRegistered", false));
        assertFalse(prefs.getString("APPGUID", "").isEmpty());

        signIn("alice@lockvue.test", "alice123");
        // The stored offline data is Gson JSON of OfflineData, so it is read back with the same
        // model.
        OfflineData data = new Gson().fromJson(prefs.getString("offlineLocksData", null), OfflineData.class);
        assertEquals(5, data.getLocks().size());
        // The server wrapped the AES key for the public key the keystore holds.
        assertEquals(16, new KeystoreRsa(RuntimeEnvironment.getApplication()).decrypt(data.getKey().getKey()).length);
    }

    @Test
    public void offlineModeShowsTheCachedLocksWithTheirPermissions() {
        // With the network off and no offline data stored yet, Login can only show the toast and
        // the no-internet dialog.
        phone.network(false).tap("Login");
        assertEquals("NO Offline Data found", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.screen().contains("No internet detected"));
        // The network comes back after the dialog closes so openOfflineMode can fetch and store
        // the data first.
        phone.tap("OK").network(true);

        openOfflineMode("alice@lockvue.test", "alice123");
        assertTrue(phone.current() instanceof OfflineLockActivity);
        String myAccess = phone.tap("My Access").tap("calendar_image").screen();
        // Row text joins quoted labels with icon tags in angle brackets. Front Gate reports no
        // battery as "N/A", while Bike Lock shows its stored 87%.
        assertTrue(myAccess.contains("\"Front Gate\" \"Noke Padlock at the front gate\" \"Noke (Padlock)\" <batticon2> \"N/A\""));
        assertTrue(myAccess.contains("\"Bike Lock\" \"AirBolt Portable on the bike\" \"AirBolt (Portable)\" <batticon2> \"87%\""));
        assertTrue(myAccess.contains("Permission Type: Owner\nActive From: Indefinite\nActive To: Indefinite"));
    }

    @Test
    public void storedEventsAreUploadedOnTheNextFetchAndRefusedOnesKept() {
        phone.waitMs(1000);
        LockStore store = LockStore.getInstance(phone.current());
        // Both events are saved for the same user before signing in, so the sign-in fetch is what
        // uploads them.
        store.saveLock("L3", 87, "UNLOCK", 51.5, -0.12, "alice@lockvue.test", false);
        // a lock the server does not know refuses the event
        store.saveLock("L9", 50, "LOCK", 0, 0, "alice@lockvue.test", false);

        signIn("alice@lockvue.test", "alice123");
        LockRecord kept = store.getLocks().where().equalTo("token", "alice@lockvue.test").findFirst();
        // One record left for the user means the L3 unlock was accepted and removed, and only the
        // refused L9 event stays.
        assertEquals(1, store.getLocks().where().equalTo("token", "alice@lockvue.test").findAll().size());
        assertEquals("L9", kept.getName());
        String log = phone.tap("Open").tap("Activity").waitMs(1000).screen();
        assertTrue(log.contains("Unlocked by You"));
        // The kept record is deleted at the end so it does not remain in the store.
        store.deleteLock(kept.getId());
    }

    @Test
    public void offlineModeExplainsARefusedLocationRequest() {
        openOfflineMode("alice@lockvue.test", "alice123");
        Activity screen = phone.current();
        assertTrue(screen instanceof OfflineLockActivity);
        refuseLocation(screen);
        assertTrue(phone.screen().contains("Important permission required"));
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }
}
