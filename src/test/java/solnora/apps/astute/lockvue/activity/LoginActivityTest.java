/*
 * Checks e-mail sign-in against the server. A correct password opens the lock screen, stores the
 * account and the username, and marks the login as not by code. A wrong password stays on the
 * login screen and shows the server's message. Forgot password shows the server's answer for a
 * known and an unknown address.
 */
package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import solnora.apps.astute.lockvue.AppTest;
import solnora.apps.astute.lockvue.common.AppSession;

public class LoginActivityTest extends AppTest {

    @Test
    public void signsInWithEmailAndOpensTheLocks() {
        signIn("alice@lockvue.test", "alice123");

        assertTrue(phone.current() instanceof LockActivity);
        assertEquals("Alice Walker", AppSession.getInstance().getAccount().getName());
        assertEquals("alice@lockvue.test", prefs.getString("username_key", null));
        // The default passed here is true, so reading false proves the value was written.
        assertFalse(prefs.getBoolean("CODELOGIN", true));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        signIn("alice@lockvue.test", "wrong");

        assertTrue(phone.current() instanceof LoginActivity);
        // The toast text is the server's status code and message, so a change in the server's
        // wording changes this check.
        assertEquals("Error 401: Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordTellsTheServersAnswer() {
        phone.tap("Login").tap("Login with Email").type("email", "bob@lockvue.test").tap("Forgot password").waitMs(500);
        assertEquals("Password reset instructions sent to bob@lockvue.test", ShadowToast.getTextOfLatestToast());

        // An unknown address gets the server's 404 text in place of the reset notice.
        phone.type("email", "nobody@lockvue.test").tap("Forgot password").waitMs(500);
        assertEquals("Error 404: No account with this e-mail", ShadowToast.getTextOfLatestToast());
    }
}
