package solnora.apps.astute.lockvue.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.client.api.model.LockEntry;
import com.client.api.model.LoginRequest;
import com.client.api.model.LoginResponse;
import com.client.api.model.TelemetryData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import solnora.apps.astute.lockvue.R;
import solnora.apps.astute.lockvue.common.AppSession;
import solnora.apps.astute.lockvue.host.LockServer;
import solnora.apps.astute.lockvue.host.Locks;
import solnora.apps.astute.lockvue.host.MainThreadCallbacks;
import solnora.apps.astute.lockvue.network.AccountApi;
import solnora.apps.astute.lockvue.network.LockApi;

/** Job 6: scan and unlock one lock of each make from the Find & Unlock tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainThreadCallbacks.class, instrumentedPackages = "retrofit2")
public class FindAndUnlockTest {
    private LockServer server;
    private Retrofit retrofit;
    private String token;
    private LockActivity activity;
    private ListView list;

    @Before
    public void signInAndStart() throws Exception {
        server = LockServer.start(0);
        System.setProperty(AppSession.SERVER_PROPERTY, server.url());
        retrofit = new Retrofit.Builder().baseUrl(server.url()).addConverterFactory(GsonConverterFactory.create()).build();
        LoginRequest request = new LoginRequest();
        request.setEmail("alice@lockvue.test");
        request.setPassword("alice123");
        LoginResponse login = retrofit.create(AccountApi.class).login("lockvue", request).execute().body();
        token = login.getToken();
        AppSession.getInstance().setAccount(token, login.getAccount());

        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("first_start", false).putBoolean("navigation_drawer_learned", true).commit();
        Locks.install(app);
        for (String id : new String[]{"L1", "L2", "L3", "L4", "L5"}) {
            Locks.bringInRange(id);
        }
        activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        list = activity.findViewById(R.id.searchlistview);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty(AppSession.SERVER_PROPERTY);
    }

    @Test
    public void unlocksEachMakeAndReportsItLockedAgain() throws Exception {
        String[][] locks = {{"L1", "Front Gate"}, {"L3", "Bike Lock"}, {"L4", "Tool Shed"}, {"L5", "Office Door"}};
        for (String[] lock : locks) {
            String id = lock[0];
            tap(lock[1]);
            waitFor(() -> entry(lock[1]).getState().equals("unlocked"));
            // the row shows the Noke battery from its session, the other makes' rows 100
            assertEquals(id.equals("L1") ? "76%" : "100%", battery(lock[1]));
            waitFor(() -> events(id).contains("Locked:"));
            assertTrue(events(id).contains("Unlocked:"));
            if (!id.equals("L1")) {
                assertTrue(events(id), events(id).contains("Battery:76.00%"));
            }
        }
    }

    @Test
    public void showsTheServersRefusal() throws Exception {
        waitFor(() -> row("Garage Box") >= 0);
        server.revoke("L2", "alice@lockvue.test");
        tap("Garage Box");
        waitFor(() -> "Error 403: You may not open Garage Box now".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(events("L2").isEmpty());
    }

    /** Taps the row once the screen takes taps again. */
    private void tap(String name) throws InterruptedException {
        waitFor(() -> row(name) >= 0 && !(Boolean) ReflectionHelpers.getField(activity, "isConnecting"));
        list.performItemClick(null, row(name), row(name));
    }

    private int row(String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((LockEntry) list.getAdapter().getItem(i)).getLockInfo().getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private LockEntry entry(String name) {
        return (LockEntry) list.getAdapter().getItem(row(name));
    }

    private String battery(String name) {
        return ((TextView) list.getAdapter().getView(row(name), null, list).findViewById(R.id.batt_tv)).getText().toString();
    }

    /** The lock's events on the server, as activity:value pairs. */
    private String events(String lockId) {
        StringBuilder found = new StringBuilder();
        try {
            for (TelemetryData event : retrofit.create(LockApi.class)
                    .getTelemetry("Bearer " + token, "2000-01-01T00:00:00Z", "2100-01-01T00:00:00Z").execute().body()) {
                if (event.getLockId().equals(lockId)) {
                    found.append(event.getActivity()).append(':').append(event.getValue()).append(' ');
                }
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return found.toString();
    }

    /** Runs the main looper in 100 ms steps, for at most a minute of its time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
