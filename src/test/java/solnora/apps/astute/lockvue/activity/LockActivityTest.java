/*
 * Exercises the lock screen after sign-in. It covers the My Access list and its permission dates,
 * the scan hint's dependence on the tooltips setting, opening screens from the drawer and closing
 * them all on logout, and how refused location and Bluetooth prompts are handled.
 */
package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;

import solnora.apps.astute.lockvue.AppTest;
import solnora.apps.astute.lockvue.common.AppSession;

public class LockActivityTest extends AppTest {

    @Test
    public void myAccessShowsOwnedLocksAndUpcomingPermissionsWithTheirDates() {
        signIn("alice@lockvue.test", "alice123");
        String screen = phone.tap("My Access").screen();
        // Each expected lock name must appear in quotes, the way row text shows names.
        for (String lock : new String[] {"Front Gate", "Bike Lock", "Tool Shed", "Office Door", "Storage Unit"}) {
            assertTrue(lock, screen.contains("\"" + lock + "\""));
        }
        // Bob's shared KeyLokr is no permission of Alice's.
        assertFalse(screen.contains("Garage Box"));

        assertTrue(phone.tapIn("Front Gate", "calendar_image").screen()
                .contains("Permission Type: Owner\nActive From: Indefinite\nActive To: Indefinite"));
        phone.back();
        // Any day, month word and time are accepted, but both dates must carry the two-digit year
        // 99.
        assertTrue(phone.tapIn("Storage Unit", "calendar_image").screen()
                .matches("(?s).*Permission Type: Guest\nActive From: \\d\\d-\\w+-99 [\\d:]+, .*\nActive To: \\d\\d-\\w+-99 .*"));
    }

    @Test
    public void theScanHintShowsOnlyWithTooltipsOn() {
        signIn("alice@lockvue.test", "alice123");
        assertTrue(phone.screen().contains("Pull down to scan again"));

        // Tapping the hint dismisses it. After tooltips are turned off, a new scan brings no hint
        // back.
        phone.tap("Pull down to scan again").tap("Open").tap("Settings").tap("Show tooltips").back();
        assertFalse(phone.tap("SCAN").screen().contains("Pull down to scan again"));
    }

    @Test
    public void theDrawerOpensTheScreensAndLogoutClosesThem() {
        signIn("alice@lockvue.test", "alice123");
        Activity locks = phone.current();
        // Locks and Activity open their screen again, over the one shown.
        Activity again = phone.tap("Open").tap("Locks").current();
        assertTrue(again instanceof LockActivity && again != locks);

        Activity activity = phone.tap("Open").tap("Activity").current();
        assertTrue(activity instanceof TelemetryActivity);
        Activity log = phone.tap("Open").tap("Activity").current();
        assertTrue(log instanceof TelemetryActivity && log != activity);
        assertTrue(phone.tap("Open").tap("Settings").current() instanceof PreferencesActivity);

        // back leaves Settings, and the drawer's Logout asks for confirmation before anything
        // closes.
        assertTrue(phone.back().tap("Open").tap("Logout").screen().contains("Confirm Logout"));
        phone.tap("OK");
        assertTrue(phone.current() instanceof Landing_Page);
        // Logout destroys all four screens opened earlier and clears the session token.
        assertTrue(locks.isDestroyed() && again.isDestroyed() && activity.isDestroyed() && log.isDestroyed());
        assertNull(AppSession.getInstance().getToken());
    }

    @Test
    public void aRefusedLocationRequestIsExplainedBeforeItIsAskedAgain() {
        signIn("alice@lockvue.test", "alice123");
        Activity screen = phone.current();
        refuseLocation(screen);
        assertTrue(phone.screen().contains("Important permission required"));
        // With a rationale due, the refusal leads to an explanation first, and the permission is
        // requested again only after OK.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        phone.tap("OK");
        assertNotNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void aRefusedBluetoothPromptIsNotShownAgain() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        signIn("alice@lockvue.test", "alice123");
        // phone.asked records each request that was started. After the prompt is cancelled,
        // visiting Settings and coming back starts no new one.
        assertTrue(phone.asked.contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        shadowOf(phone.current()).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
        int asked = phone.asked.size();
        phone.tap("Open").tap("Settings").back();
        assertEquals(asked, phone.asked.size());
    }
}
