/*
 * The lock stand-ins of a Robolectric run, one for each lock of stubs/host/seed.json, each with
 * the MAC and unlock material the lock server stand-in hands out for it (NokeLock, AirBoltLock,
 * SmartArmorLock, AstuteAccessLock). install() also stands in for the parts of Android that
 * Robolectric leaves out here: Bluetooth turned on, and bindService to LockVueBLESDK connecting.
 */
package solnora.apps.astute.lockvue.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

import solnora.apps.astute.lockvue.bluetooth.LockVueBLESDK;

public final class Locks {
    private static final String SEED = "stubs/host/seed.json";
    private static final Map<String, BleLock> locks = new HashMap<>();

    private Locks() {
    }

    /**
     * Once in each Robolectric test, before a lock screen starts: turns Bluetooth on, creates the
     * LockVueBLESDK that every bindService to it connects to, and makes the lock stand-ins, all
     * out of range. The bind connects at once, as on a phone it connects before the server's
     * answers (which Retrofit hands over on its own threads here) reach the screen.
     */
    public static void install(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LockVueBLESDK service = Robolectric.setupService(LockVueBLESDK.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LockVueBLESDK.class), service.onBind(null));
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        Seed seed;
        try (Reader reader = Files.newBufferedReader(Paths.get(SEED))) {
            seed = new Gson().fromJson(reader, Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        locks.clear();
        for (Seed.Lock l : seed.locks) {
            switch (l.manufacturer) {
                case "Noke":
                    locks.put(l.id, new NokeLock(l.macAddress, l.material));
                    break;
                case "AirBolt":
                    locks.put(l.id, new AirBoltLock(l.macAddress, l.material));
                    break;
                case "Smart Armor":
                    locks.put(l.id, new SmartArmorLock(l.macAddress, l.material));
                    break;
                default:
                    locks.put(l.id, new AstuteAccessLock(l.macAddress, l.material));
            }
        }
    }

    /** The lock starts advertising (a Noke lock: wakes up). */
    public static void bringInRange(String lockId) {
        lock(lockId).bringInRange();
    }

    /** The lock stops advertising and drops a connection. */
    public static void takeAway(String lockId) {
        lock(lockId).takeAway();
    }

    private static BleLock lock(String lockId) {
        BleLock lock = locks.get(lockId);
        if (lock == null) {
            throw new IllegalArgumentException("No lock " + lockId);
        }
        return lock;
    }

    /** The fields of seed.json the locks read. */
    private static class Seed {
        List<Lock> locks;

        static class Lock {
            String id;
            String macAddress;
            String manufacturer;
            Map<String, String> material;
        }
    }
}
