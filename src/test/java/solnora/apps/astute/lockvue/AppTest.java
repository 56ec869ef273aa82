package solnora.apps.astute.lockvue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import solnora.apps.astute.lockvue.activity.Landing_Page;
import solnora.apps.astute.lockvue.host.LockServer;
import solnora.apps.astute.lockvue.host.Phone;

/**
 * Runs the app on the phone stand-in against a fresh lock server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected LockServer server;
    protected Phone phone;
    protected SharedPreferences prefs;

    @Before
    public void startPhone() throws Exception {
        server = LockServer.start(0);
        System.setProperty("lockvue.server", server.url());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        phone = new Phone(server.url()).launch();
    }

    @After
    public void stopServer() {
        phone.close();
        server.stop();
        System.clearProperty("lockvue.server");
    }

    /** Signs in with e-mail and password, past the intro and the drawer's first showing. */
    protected void signIn(String email, String password) {
        prefs.edit().putBoolean("first_start", false).putBoolean("navigation_drawer_learned", true).apply();
        login(email, password);
    }

    protected void login(String email, String password) {
        phone.tap("Login").tap("Login with Email").type("email", email).type("password", password)
                .tap("signinbutton").waitMs(1500);
    }

    /**
     * Signs in once the app has registered for offline keys (it does at start), so the lock fetch
     * keeps the offline data; then, with the network off, opens Offline Mode from the landing page.
     */
    protected void openOfflineMode(String email, String password) {
        phone.waitMs(1000);
        signIn(email, password);
        // back past the lock screen (and the scan hint over it)
        while (!(phone.current() instanceof Landing_Page)) {
            phone.back();
        }
        phone.network(false).tap("Login").tap("OK");
    }

    /**
     * Taps the lock's row until it turns green: as a person does, again while the screen still
     * ignores taps because the last lock is letting go.
     */
    protected boolean unlock(String name) {
        for (int i = 0; i < 30; i++) {
            if (!row(name).isEmpty()) phone.tap(name);
            if (phone.waitFor(() -> row(name).contains("_green>"), 1000)) return true;
        }
        return false;
    }

    /** The Find & Unlock row of the lock, as the screen shows it. */
    protected String row(String name) {
        for (String line : phone.screen().split("\n")) {
            if (line.contains("row ") && line.contains("\"" + name + "\"")) return line;
        }
        return "";
    }

    /** Refuses the screen's location request (code 200) as a person does, where the system would have it explain why. */
    protected void refuseLocation(Activity screen) {
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);
        // A cancelled request has no results.
        screen.onRequestPermissionsResult(200, location, new int[0]);
        screen.onRequestPermissionsResult(200, location, new int[] {-1, -1});
        phone.settle();
    }
}
