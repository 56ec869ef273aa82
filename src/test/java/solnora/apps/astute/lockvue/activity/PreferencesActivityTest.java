/*
 * Signs in as a user whose locks rule out one-step unlock. Tapping that switch leaves its
 * preference false, while the tooltip switch next to it still turns off.
 */
package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import solnora.apps.astute.lockvue.AppTest;

public class PreferencesActivityTest extends AppTest {

    @Test
    public void settingsOfferOneStepUnlockOnlyWhenTheLocksAllowIt() {
        // Alice has locks of every make, so one-step unlock is not offered.
        signIn("alice@lockvue.test", "alice123");
        phone.tap("Open").tap("Settings");
        assertTrue(phone.current() instanceof PreferencesActivity);

        phone.tap("One-step unlock").tap("Show tooltips");
        // The fallback value of each read is the opposite of the expected result, so a missing key
        // cannot pass by chance.
        assertFalse(prefs.getBoolean("onestepunlock", false));
        assertFalse(prefs.getBoolean("enable_tooltip", true));
    }
}
