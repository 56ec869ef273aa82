package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import io.realm.RealmResults;
import solnora.apps.astute.lockvue.AppTest;
import solnora.apps.astute.lockvue.f.LockRecord;
import solnora.apps.astute.lockvue.f.LockStore;
import solnora.apps.astute.lockvue.host.Locks;

/** With the network off, unlock a lock of each make from the offline data kept. */
public class OfflineUnlockTest extends AppTest {

    @Test
    public void unlocksEachMakeOfflineAndStoresOneUnlockAndOneLockForTheUser() {
        String[][] locks = {{"L1", "Front Gate"}, {"L3", "Bike Lock"}, {"L4", "Tool Shed"}, {"L5", "Office Door"}};
        openOfflineMode("alice@lockvue.test", "alice123");
        for (String[] lock : locks) {
            Locks.bringInRange(lock[0]);
        }
        for (String[] lock : locks) {
            // When a lock lets go the list empties and a person scans again.
            scan();
            assertTrue(lock[1], unlock(lock[1]));
            assertTrue(phone.waitFor(() -> events(lock[0]).contains(" LOCK"), 15000));
            assertEquals(" UNLOCK:alice@lockvue.test:76 LOCK:alice@lockvue.test:0", events(lock[0]));
        }
        // Found again, each shows the battery it reported (the Noke lock sleeps once shut).
        scan();
        for (int i = 1; i < locks.length; i++) {
            String name = locks[i][1];
            assertTrue(row(name), phone.waitFor(() -> row(name).endsWith("\"76%\""), 10000));
        }
        for (String[] lock : locks) {
            for (LockRecord r : records(lock[0])) LockStore.getInstance().deleteLock(r.getId());
        }
    }

    @Test
    public void aKeyThatNoLongerDecryptsOpensNothing() {
        openOfflineMode("alice@lockvue.test", "alice123");
        // The kept packet of the Tool Shed is cut short, as by a broken store.
        JsonObject data = new Gson().fromJson(prefs.getString("offlineLocksData", null), JsonObject.class);
        for (JsonElement lock : data.getAsJsonArray("locks")) {
            if (lock.getAsJsonObject().get("id").getAsString().equals("L4")) lock.getAsJsonObject().addProperty("packets", "AAAA");
        }
        prefs.edit().putString("offlineLocksData", data.toString()).commit();
        phone.back().tap("Login").tap("OK");
        Locks.bringInRange("L4");
        scan();
        assertTrue(phone.waitFor(() -> row("Tool Shed").contains("Tool Shed"), 15000));
        phone.tap("Tool Shed").waitMs(3000);
        assertTrue(row("Tool Shed"), row("Tool Shed").contains("_black>"));
        assertEquals("", events("L4"));
    }

    private void scan() {
        assertTrue(phone.waitFor(() -> phone.screen().contains("\"SCAN\""), 15000));
        phone.tap("SCAN");
    }

    private RealmResults<LockRecord> records(String lockId) {
        return LockStore.getInstance().getLocks().where().equalTo("name", lockId).findAll();
    }

    /** The lock's stored events as " serial:user:battery" each. */
    private String events(String lockId) {
        StringBuilder s = new StringBuilder();
        for (LockRecord r : records(lockId)) {
            s.append(' ').append(r.getSerial()).append(':').append(r.getToken()).append(':').append(r.getBatteryLevel());
        }
        return s.toString();
    }
}
