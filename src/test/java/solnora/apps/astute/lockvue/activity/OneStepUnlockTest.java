package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import solnora.apps.astute.lockvue.AppTest;
import solnora.apps.astute.lockvue.host.Locks;

public class OneStepUnlockTest extends AppTest {

    /** With one-step unlock set, a Noke Padlock found by a scan unlocks without a tap. */
    @Test
    public void aNokePadlockUnlocksWithoutATapOnceTheSettingIsOn() {
        // Bob's locks are a Noke Padlock and a KeyLokr, so one-step unlock is offered.
        Locks.bringInRange("L6");
        signIn("bob@lockvue.test", "bob123");
        assertTrue(phone.waitFor(() -> phone.screen().contains("<noke_padlock_black> \"Storage Unit\""), 10000));
        phone.waitMs(3000);
        assertEquals("", server.events("L6"));

        phone.tap("Open").tap("Settings").tap("One-step unlock").back();
        phone.pull("scanrefresh");
        assertTrue(phone.waitFor(() -> phone.screen().contains("<noke_padlock_green> \"Storage Unit\""), 15000));
        assertTrue(server.events("L6").startsWith("Unlocked:"));
    }

    /** Once the phone knows where it is, unlock requests carry the place. */
    @Test
    public void unlockRequestsCarryTheLocation() {
        Locks.bringInRange("L1");
        signIn("alice@lockvue.test", "alice123");
        phone.location(51.5, -0.12);
        assertTrue(phone.waitFor(() -> phone.screen().contains("\"Front Gate\""), 10000));
        phone.tap("Front Gate");
        assertTrue(phone.waitFor(() -> server.events("L1").contains("Unlocked:51.5,-0.12"), 10000));
    }
}
