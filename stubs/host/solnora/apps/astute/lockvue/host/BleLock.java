/*
 * Stands in for the radio and GATT server of a Bluetooth lock, under Robolectric: the part the four
 * lock stand-ins share. While in range it advertises its name (by default its MAC) every
 * ADVERTISING_INTERVAL to the scans running in ShadowBluetoothLeScanner. It accepts a connection to
 * its BluetoothDevice through ShadowBluetoothGatt, offering the Astute service of BleDevice (write
 * accessWriteUuid, notify accessNotifyUuid, read and notify the lock state on accessStatusUuid) and
 * the battery level, sees what the app writes and subscribes to, and answers by notification after
 * LATENCY. Opened, it reports state 0, and state 1 (locked) OPEN_TIME later. Times are looper times.
 */
package solnora.apps.astute.lockvue.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

import solnora.apps.astute.lockvue.c.BleDevice;

abstract class BleLock {
    static final long ADVERTISING_INTERVAL = 500;
    static final long LATENCY = 50;
    static final long OPEN_TIME = 3000;
    /** Battery percent of every lock stand-in. */
    static final int BATTERY = 76;

    final String mac;
    final Map<String, String> material;
    final Handler handler = new Handler(Looper.getMainLooper());
    final SecureRandom random = new SecureRandom();
    final BluetoothDevice device;
    final BluetoothGattCharacteristic notify;
    final BluetoothGattCharacteristic status;
    private final BluetoothGattService service = new BluetoothGattService(BleDevice.accessServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService batteryService = new BluetoothGattService(BleDevice.batteryServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Set<UUID> subscribed = new HashSet<>();
    private boolean inRange;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    BleLock(String mac, Map<String, String> material) {
        this.mac = mac;
        this.material = material;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        characteristic(service, BleDevice.accessWriteUuid, BluetoothGattCharacteristic.PROPERTY_WRITE);
        notify = characteristic(service, BleDevice.accessNotifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        status = characteristic(service, BleDevice.accessStatusUuid, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        status.setValue(new byte[]{1});
        characteristic(batteryService, BleDevice.batteryLevelUuid, BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[]{BATTERY});
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(BleDevice.clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    /** The app subscribed to a characteristic. */
    void subscribed(UUID characteristic) {
    }

    /** The app wrote to accessWriteUuid; a failure refuses. */
    abstract void written(byte[] value) throws Exception;

    String advertisedName() {
        return mac;
    }

    void open() {
        setState(0);
        handler.postDelayed(() -> setState(1), OPEN_TIME);
    }

    void refuse() {
        setState(254);
    }

    void setState(int state) {
        status.setValue(new byte[]{(byte) state});
        notify(status, status.getValue());
    }

    void notify(BluetoothGattCharacteristic c, byte[] value) {
        handler.postDelayed(() -> {
            c.setValue(value);
            if (gatt != null && !shadowOf(gatt).isClosed() && subscribed.contains(c.getUuid())) {
                app.onCharacteristicChanged(gatt, c, value);
            }
        }, LATENCY);
    }

    void bringInRange() {
        if (!inRange) {
            inRange = true;
            advertise.run();
        }
    }

    /** Out of range: no more advertising, and a connection drops. */
    void takeAway() {
        inRange = false;
        handler.removeCallbacks(advertise);
        if (gatt != null) {
            BluetoothGatt dropped = gatt;
            gatt = null;
            shadowOf(dropped).notifyDisconnection(mac);
        }
    }

    private final Runnable advertise = new Runnable() {
        public void run() {
            byte[] name = advertisedName().getBytes(StandardCharsets.US_ASCII);
            byte[] data = new byte[name.length + 2];
            data[0] = (byte) (name.length + 1);
            data[1] = 0x09; // complete local name
            System.arraycopy(name, 0, data, 2, name.length);
            // Every advertisement reports a fixed signal strength of -60, where a real radio's
            // strength varies with distance.
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(data), -60, SystemClock.elapsedRealtimeNanos());
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    private void accept(BluetoothGatt connection) {
        ShadowBluetoothGatt shadow = shadowOf(connection);
        BluetoothGattCallback callback = shadow.getGattCallback();
        if (!inRange) {
            // Out of range, the attempt fails with status 133 after only LATENCY, where a phone
            // first waits out its connection timeout.
            handler.postDelayed(() -> callback.onConnectionStateChange(connection, 133, BluetoothProfile.STATE_DISCONNECTED), LATENCY);
            return;
        }
        gatt = connection;
        app = callback;
        subscribed.clear();
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(batteryService);
        shadow.allowCharacteristicNotification(notify);
        shadow.allowCharacteristicNotification(status);
        shadow.setGattCallback(new Radio(callback));
        handler.postDelayed(() -> shadow.notifyConnection(mac), LATENCY);
    }

    /** Passes the GATT callbacks on to the app, seeing the writes on their way. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Radio(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (g == gatt && newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g == gatt) {
                subscribed.add(descriptor.getCharacteristic().getUuid());
                subscribed(descriptor.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (g == gatt) {
                try {
                    written(c.getValue());
                } catch (Exception e) {
                    refuse();
                }
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }
    }
}
