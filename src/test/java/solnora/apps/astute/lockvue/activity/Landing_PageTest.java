/*
 * Checks the landing page's hidden server choice, which taps on the logo show and hide, and the
 * session URLs and tenant each choice sets. It also checks that the page stops receiving
 * registration broadcasts once it is destroyed.
 */
package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import solnora.apps.astute.lockvue.AppTest;
import solnora.apps.astute.lockvue.common.AppSession;

public class Landing_PageTest extends AppTest {

    @Test
    public void tenLogoTapsShowTheServerChoiceAndMoreThanTwentyHideIt() {
        for (int i = 0; i < 10; i++) phone.tap("logo_img");
        assertEquals("Congratulations! You found the easter egg!", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.screen().contains("Spinner #spinner [Production]"));

        phone.pick("spinner", 1);
        // The test server's property is cleared first, so the URLs read below are those of the
        // chosen entry.
        System.clearProperty("lockvue.server");
        assertEquals("https://api-qa.service.example/api/", AppSession.getInstance().getApiUrl());
        assertEquals("https://auth-qa.service.example/api/", AppSession.getInstance().getAuthUrl());
        assertEquals("astute_smartaccess", AppSession.getInstance().getTenantId());
        phone.pick("spinner", 0);
        assertEquals("lockvue", AppSession.getInstance().getTenantId());

        // Together with the earlier ten, these eleven taps make 21, which is more than twenty, so
        // the choice is hidden.
        for (int i = 0; i < 11; i++) phone.tap("logo_img");
        assertFalse(phone.screen().contains("#spinner"));
    }

    @Test
    public void aClosedLandingPageTakesNoMoreRegistrationBroadcasts() {
        Activity landing = phone.current();
        phone.back();
        assertTrue(landing.isDestroyed());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // sendBroadcast returns false when no receiver matches, so neither action has a receiver
        // left after the page is destroyed.
        assertFalse(broadcasts.sendBroadcast(new Intent("AppVerificationToken")));
        assertFalse(broadcasts.sendBroadcast(new Intent("FCMToken")));
    }
}
