/*
 * Starts the lock server stand-in and the phone stand-in, and lets a person use the app from the
 * keyboard: one action a line (see Phone.HELP), the screen printed as text after each.
 * Run from the project's root: mvn -q test-compile exec:exec@phone
 */
package solnora.apps.astute.lockvue.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {

    public static void main(String[] args) throws Exception {
        LockServer server = LockServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.setProperty("lockvue.server", server.url());
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.out.println("Lock server at " + server.url() + "; " + Phone.HELP);
        Result result = new JUnitCore().run(PhoneSession.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void use() throws Exception {
        // The app's HTTP log goes to the phone's log, not to the person's screen.
        Logger.getLogger(OkHttpClient.class.getName()).setLevel(Level.WARNING);
        Phone phone = new Phone(System.getProperty("lockvue.server")).launch();
        phone.converse(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }
}
