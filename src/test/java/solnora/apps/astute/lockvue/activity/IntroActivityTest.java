/*
 * Checks that a first login on a fresh install shows the intro, that finishing it stores
 * first_start as false and leads to the lock screen with its scan hint, and that logging out and
 * in again skips the intro.
 */
package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import solnora.apps.astute.lockvue.AppTest;

public class IntroActivityTest extends AppTest {

    @Test
    public void theIntroShowsOnFirstStartUntilDone() {
        // Only the drawer flag is set; first_start keeps its default, so the intro shows.
        prefs.edit().putBoolean("navigation_drawer_learned", true).apply();
        login("alice@lockvue.test", "alice123");
        assertTrue(phone.current() instanceof IntroActivity);

        phone.tap("next").tap("next").tap("done");
        assertFalse(prefs.getBoolean("first_start", true));
        // Back on the lock screen, the scan begins with its hint.
        assertTrue(phone.current() instanceof LockActivity);
        assertTrue(phone.screen().contains("Pull down to scan again"));

        phone.tap("Open").tap("Logout").tap("OK");
        login("alice@lockvue.test", "alice123");
        assertTrue(phone.current() instanceof LockActivity);
        assertTrue(phone.screen().contains("Pull down to scan again"));
    }
}
