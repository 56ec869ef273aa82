package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.client.api.model.OfflineData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import solnora.apps.astute.lockvue.AppTest;
import solnora.apps.astute.lockvue.crypto.KeystoreRsa;

public class OfflineTest extends AppTest {

    @Test
    public void registersAtStartAndKeepsTheOfflineDataOfTheNextFetch() {
        phone.waitMs(1000);
        assertEquals(FirebaseInstanceId.getInstance().c(), prefs.getString("FCMToken", null));
        assertTrue(prefs.getBoolean("offlineRegistered", false));
        assertFalse(prefs.getString("APPGUID", "").isEmpty());

        signIn("alice@lockvue.test", "alice123");
        OfflineData data = new Gson().fromJson(prefs.getString("offlineLocksData", null), OfflineData.class);
        assertEquals(5, data.getLocks().size());
        // The server wrapped the AES key for the public key the keystore holds.
        assertEquals(16, new KeystoreRsa(RuntimeEnvironment.getApplication()).decrypt(data.getKey().getKey()).length);
    }
}
