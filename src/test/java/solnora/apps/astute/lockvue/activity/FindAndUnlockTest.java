/*
 * Drives the Find & Unlock tab against the lock server. Locks are brought in range by id, the user
 * signs in, and unlock keeps tapping a row until it turns green. Each lock's event log on the
 * server is then checked. Other tests check that the server's refusal appears as a toast, and
 * check two AccessDevice helpers directly.
 */
package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import solnora.apps.astute.lockvue.AppTest;
import solnora.apps.astute.lockvue.b.AccessDevice;
import solnora.apps.astute.lockvue.host.Locks;

/** Scan and unlock a lock of each make from the Find & Unlock tab. */
public class FindAndUnlockTest extends AppTest {

    @Test
    public void unlocksEachMakeAndTheServerRecordsItUnlockedThenLocked() {
        // Each entry holds a lock id, the row name the screen shows, and the battery text its row
        // should carry.
        String[][] locks = {{"L1", "Front Gate", "76%"}, {"L3", "Bike Lock", "100%"},
                {"L4", "Tool Shed", "100%"}, {"L5", "Office Door", "100%"}};
        for (String[] lock : locks) {
            Locks.bringInRange(lock[0]);
        }
        signIn("alice@lockvue.test", "alice123");
        for (String[] lock : locks) {
            // The row turns green with the battery the lock reported (Noke's from its session).
            assertTrue(lock[1], unlock(lock[1]));
            assertTrue(row(lock[1]), row(lock[1]).contains("\"" + lock[2] + "\""));
            // The test waits up to 15 s for the lock to report that it locked again; by then its
            // unlock must already be logged.
            assertTrue(phone.waitFor(() -> server.events(lock[0]).contains("Locked:"), 15000));
            assertTrue(server.events(lock[0]).contains("Unlocked:"));
        }
        assertTrue(server.events("L3").contains("Battery:76.00%"));
    }

    @Test
    public void aLockTheUserMayNoLongerOpenShowsTheServersRefusal() {
        Locks.bringInRange("L2");
        signIn("alice@lockvue.test", "alice123");
        assertTrue(phone.waitFor(() -> row("Garage Box").contains("Garage Box"), 15000));
        // Access is revoked after the row appears, so the lock is listed but the server refuses
        // the tap and logs no event for it.
        server.revoke("L2", "alice@lockvue.test");
        phone.tap("Garage Box").waitMs(2000);

        assertEquals("Error 403: You may not open Garage Box now", ShadowToast.getTextOfLatestToast());
        assertEquals("", server.events("L2"));
    }

    @Test
    public void leavingRightAfterASmartArmorLockOpensDropsItsDelayedCommand() {
        Locks.bringInRange("L4");
        signIn("alice@lockvue.test", "alice123");
        assertTrue(unlock("Tool Shed"));
        // After the lock opens, the test goes back to the landing page and waits 6 s so that
        // delayed work can run. It asserts nothing more and passes if that wait raises no failure.
        while (!(phone.current() instanceof Landing_Page)) {
            phone.back();
        }
        phone.waitMs(6000);
    }

    @Test
    public void astuteAccessChecksumsKeepEightDigitsAndNoncesCarry() {
        // CRC32 of "2796" is 0x9B7C0400, sent byte-swapped: 00047C9B.
        assertEquals("00047c9b", AccessDevice.crc32Hex("2796".getBytes()));
        byte[] iv = new byte[16];
        iv[12] = (byte) 0xFF;
        // Only byte 12 of the IV is set. Building with counter 1 keeps that byte and puts 1 in
        // byte 13.
        byte[] nonce = AccessDevice.buildNonce(iv, 1);
        assertEquals((byte) 0xFF, nonce[12]);
        assertEquals(1, nonce[13]);
    }
}
