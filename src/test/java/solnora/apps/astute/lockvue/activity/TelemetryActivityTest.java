/*
 * Creates activity for lock L1 by calling the test server's HTTP routes directly, outside the app.
 * It logs in for a token, posts an unlock with a location header, and posts a lock with an empty
 * body. The app's Activity log must then name the lock and "You" for both events. Tapping the
 * unlock entry opens the location dialog with the sent coordinates. Tapping the lock entry, which
 * carries no location, opens the activity detail.
 */
package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import solnora.apps.astute.lockvue.AppTest;

public class TelemetryActivityTest extends AppTest {

    @Test
    public void theActivityLogNamesTheLockAndOpensThePlaceOrTheDetail() throws IOException {
        // The token in the login reply is reused as a Bearer token, so both events belong to the
        // same account the app signs in with.
        String login = post("Account/login", null, null, "{\"email\":\"alice@lockvue.test\",\"password\":\"alice123\"}");
        String token = new Gson().fromJson(login, JsonObject.class).get("token").getAsString();
        // The location travels in the X-Astute-Location header as "latitude,longitude", and the
        // location dialog later shows that same text.
        post("NokeLocks/Unlock", token, "51.5,-0.12", "{\"lockId\":\"L1\",\"session\":\"0100D2070A0B0C0D\",\"commandType\":0}");
        post("Locks/Locked?id=L1", token, null, "");

        signIn("alice@lockvue.test", "alice123");
        String screen = phone.tap("Open").tap("Activity").waitMs(1000).screen();
        assertTrue(screen.contains("\"Front Gate Unlocked by You\""));
        assertTrue(screen.contains("\"Front Gate Locked by You\""));

        phone.tap("Front Gate Unlocked by You");
        assertTrue(phone.current() instanceof LocationDialog);
        assertTrue(phone.screen().contains("51.5,-0.12"));
        assertTrue(phone.back().tap("Front Gate Locked by You").screen().contains("Activity Detail"));
    }

    /**
     * Sends one JSON POST to the test server and returns the reply body as UTF-8 text. token and
     * place are optional headers and are skipped when null. The body may be empty but not null.
     */
    private String post(String route, String token, String place, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + route).openConnection();
        connection.setRequestMethod("POST");
        // setDoOutput must be set before getOutputStream, or writing the body fails.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (place != null) connection.setRequestProperty("X-Astute-Location", place);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // HttpURLConnection throws an IOException from getInputStream on an error status, so a
        // refused call fails the test instead of returning text.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
