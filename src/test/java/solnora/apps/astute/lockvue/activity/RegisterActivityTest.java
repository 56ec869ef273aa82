/*
 * Covers the sign-up form. A new e-mail returns to the landing page with a confirmation toast, and
 * that account can then sign in. An e-mail already in use keeps the form open and shows the
 * server's error in a toast.
 */
package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import solnora.apps.astute.lockvue.AppTest;

public class RegisterActivityTest extends AppTest {

    @Test
    public void registersAndReturnsToTheLandingPage() {
        phone.tap("Register").type("name", "Carol Day").type("email", "carol@lockvue.test").type("password", "carol123")
                .tap("signupbutton").waitMs(500);

        // Registration does not sign in; the landing page comes back and the new credentials are
        // used separately.
        assertTrue(phone.current() instanceof Landing_Page);
        assertEquals("Account created for carol@lockvue.test", ShadowToast.getTextOfLatestToast());
        signIn("carol@lockvue.test", "carol123");
        assertTrue(phone.current() instanceof LockActivity);
    }

    @Test
    public void aTakenEmailShowsTheServersMessage() {
        phone.tap("Register").type("name", "Alice").type("email", "alice@lockvue.test").type("password", "x")
                .tap("signupbutton").waitMs(500);

        assertTrue(phone.current() instanceof RegisterActivity);
        // The toast joins the HTTP status, 409 Conflict, with the message text the server sent.
        assertEquals("Error 409: An account with this e-mail already exists", ShadowToast.getTextOfLatestToast());
    }
}
