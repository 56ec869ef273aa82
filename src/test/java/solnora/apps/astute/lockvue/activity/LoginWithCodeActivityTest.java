/*
 * Drives the app from the landing screen through a login with a unique code, then checks four
 * results: the lock screen opens, the code-login flag and the partner's e-mail are stored, two
 * locks are held in the session, and the navigation drawer offers Settings but not Activity.
 */
package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import solnora.apps.astute.lockvue.AppTest;
import solnora.apps.astute.lockvue.common.AppSession;

public class LoginWithCodeActivityTest extends AppTest {

    @Test
    public void signsInWithACodeToTheSharedLocksAndTheReducedDrawer() {
        // The preferences are written before the first tap so the run starts with both flags
        // already set.
        prefs.edit().putBoolean("first_start", false).putBoolean("navigation_drawer_learned", true).apply();
        phone.tap("Login").tap("Login With Unique Code").type("code", "PARTNER-7Q4K").tap("codeloginbutton").waitMs(1500);

        assertTrue(phone.current() instanceof LockActivity);
        assertTrue(prefs.getBoolean("CODELOGIN", false));
        assertEquals("partner@lockvue.test", prefs.getString("username_key", null));
        // The shared and permitted locks are merged without an owned-lock list.
        assertEquals(2, AppSession.getInstance().getLocks().size());
        // Screen text shows each label in double quotes, so the quoted checks match whole drawer
        // entries only.
        String drawer = phone.tap("Open").screen();
        assertTrue(drawer.contains("\"Settings\""));
        assertFalse(drawer.contains("\"Activity\""));
    }
}
