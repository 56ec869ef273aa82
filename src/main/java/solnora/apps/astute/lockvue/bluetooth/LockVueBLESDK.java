/*
 * A bound service that scans for BLE locks, matches what it finds against the session's lock list
 * by MAC, and runs one GATT connection for the make the caller connects, reporting every result as
 * a local broadcast. Public calls post their work to a main-thread handler, and GATT callbacks are
 * reposted there and dropped unless they belong to the current mGatt, so connection and queue
 * state change on one thread only. Requests wait in ops: connect sets busy, servicesDiscovered
 * puts the make's subscriptions in front and starts the queue, and each completion callback calls
 * done. A new connect, a GATT error or a disconnect closes the connection and clears the queue.
 */
package solnora.apps.astute.lockvue.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.client.api.model.LockEntry;
import com.client.api.model.ScanResults;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import solnora.apps.astute.lockvue.b.AccessDevice;
import solnora.apps.astute.lockvue.b.AdvertisementParser;
import solnora.apps.astute.lockvue.b.ChallengeResponder;
import solnora.apps.astute.lockvue.c.BleDevice;
import solnora.apps.astute.lockvue.c.SmartArmorCipher;
import solnora.apps.astute.lockvue.common.AppSession;
import solnora.apps.astute.lockvue.common.BleHexUtils;
import solnora.apps.astute.lockvue.lock.ble.NokeDevice;

/**
 * The Bluetooth service both lock screens bind: scans for the user's locks and drives each make's
 * unlock over GATT, reporting through local broadcasts. All four makes use the Astute service of
 * BleDevice: the app writes to accessWriteUuid, the lock notifies on accessNotifyUuid, the lock
 * state is read and notified on accessStatusUuid, the battery is the standard battery level.
 * Calls may come from any thread (the screens' server callbacks): the work and the GATT callbacks
 * run on the main thread, and one GATT operation runs at a time.
 */
public class LockVueBLESDK extends Service {
    private static final String TAG = "LockVueBLESDK";
    /**
     * Milliseconds, as postDelayed expects them.
     */
    private static final long SCAN_PERIOD = 5000;
    // ACTION_GATT_DISCONNECTED goes out after this long even when no disconnect callback came
    private static final long DISCONNECT_TIMEOUT = 1000;
    // The first byte of the Noke status packet that carries the session; replies have another
    private static final byte NOKE_STATUS_PACKET = 0x01;

    private static final String FOUND_DEVICES = "solnora.apps.astute.lockvue.FOUND_DEVICES";
    private static final String ACTION_GATT_CONNECTED = "solnora.apps.astute.lockvue.ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "solnora.apps.astute.lockvue.ACTION_GATT_DISCONNECTED";
    private static final String BLUETOOTH_GATT_ERROR = "nokeLockSDKService.BLUETOOTH_GATT_ERROR";
    private static final String RECEIVED_APP_DATA = "nokeLockSDKService.RECEIVED_APP_DATA";
    private static final String NOKE_CONNECTED = "nokeLockSDKService.NOKE_CONNECTED";
    private static final String NOKE_STATUS_DATA = "solnora.apps.astute.lockvue.NOKE_STATUS_DATA";
    private static final String ACTION_RESPONSE_CODE_WRITE = "au.com.lock.airbolt.airbolt.bluetooth.ACTION_RESPONSE_CODE_WRITE";
    private static final String ACTION_DATA_AVAILABLE = "solnora.apps.astute.lockvue.ACTION_DATA_AVAILABLE";
    private static final String ACTION_LOCK_STATUS_AVAILABLE = "solnora.apps.astute.lockvue.ACTION_LOCK_STATUS_AVAILABLE";
    private static final String ACTION_BATTERY_AVAILABLE = "solnora.apps.astute.lockvue.ACTION_BATTERY_AVAILABLE";
    private static final String EXTRA_DATA = "nokeLockSDKService.EXTRA_DATA";
    private static final String MAC_ADDRESS = "nokeLockSDKService.MAC_ADDRESS";

    private static final String NOKE = "Noke";
    private static final String AIRBOLT = "AirBolt";
    private static final String SMART_ARMOR = "Smart Armor";
    private static final String ASTUTE_ACCESS = "Astute Access";

    /** What the running scan has seen, one result per device. */
    public final ArrayList<ScanResult> foundDevices = new ArrayList<>();

    /**
     * Hands the service object itself to clients in the same process, which then call its public
     * methods directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * All posted work and timers run here in the order they were posted; this is what puts a
     * connect ahead of the writes asked for right after it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mAdapter;
    private BluetoothLeScanner mScanner;

    // The one connection: its GATT, the lock's make, the Noke device, the Astute Access keys
    private BluetoothGatt mGatt;
    /**
     * Stays empty until the first connect, so before that no make branch in broadcast or received
     * matches.
     */
    private String mMake = "";
    private NokeDevice mNoke;
    /**
     * Both keys are set only by connectAccessLock and read by answerChallenge; they are kept
     * across later connections.
     */
    private byte[] mAesKey;
    private byte[] mEKey;
    /**
     * Pending operations, each a runnable that starts one GATT call; each one ends in done, either
     * from its callback or at once when it fails to start.
     */
    private final ArrayDeque<Runnable> ops = new ArrayDeque<>();
    /**
     * True while an operation is running, and also from connect until the services have been
     * discovered.
     */
    private boolean busy;

    public class LocalBinder extends Binder {
        public LockVueBLESDK getService() {
            return LockVueBLESDK.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Drops any pending endScan, delayed disconnect check and posted work, so none of them
        // broadcasts after the service is gone.
        handler.removeCallbacksAndMessages(null);
        if (mScanner != null) {
            mScanner.stopScan(scanCallback);
        }
        closeGatt();
        super.onDestroy();
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        // On a device without Bluetooth there is no adapter, and initialize returns false.
        if (mAdapter == null) {
            Log.e(TAG, "No Bluetooth adapter");
            return false;
        }
        // The scanner is null while Bluetooth is off; startScan tries again to obtain it.
        mScanner = mAdapter.getBluetoothLeScanner();
        return true;
    }

    /** Scans for SCAN_PERIOD, then sends one FOUND_DEVICES; may be called from any thread. */
    public void startScan() {
        handler.post(new Runnable() {
            public void run() {
                // Restarting cancels the earlier timer, so only the last start reports. For
                // example, calls at 0 ms and 3000 ms give one FOUND_DEVICES, at 8000 ms.
                handler.removeCallbacks(endScan);
                foundDevices.clear();
                if (mScanner == null && mAdapter != null) {
                    mScanner = mAdapter.getBluetoothLeScanner();
                }
                if (mScanner != null) {
                    // Stopping first matters because starting with a callback that is already
                    // registered fails with SCAN_FAILED_ALREADY_STARTED.
                    mScanner.stopScan(scanCallback);
                    mScanner.startScan(scanCallback);
                }
                // Scheduled even when no scanner exists, so an empty FOUND_DEVICES still goes out
                // after SCAN_PERIOD.
                handler.postDelayed(endScan, SCAN_PERIOD);
            }
        });
    }

    /** Ends the scan without reporting it. */
    public void stopScan() {
        handler.post(new Runnable() {
            public void run() {
                // Removing endScan suppresses the report; foundDevices keeps what was already
                // seen.
                handler.removeCallbacks(endScan);
                if (mScanner != null) {
                    mScanner.stopScan(scanCallback);
                }
            }
        });
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A repeat sighting replaces the older result and moves to the end, so the list holds
            // each address once, with its latest record, in order of last sighting.
            for (int i = 0; i < foundDevices.size(); i++) {
                if (foundDevices.get(i).getDevice().getAddress().equals(result.getDevice().getAddress())) {
                    foundDevices.remove(i);
                    break;
                }
            }
            foundDevices.add(result);
        }
    };

    /** Classes what the scan found by the make the user's lock list gives each MAC. */
    private final Runnable endScan = new Runnable() {
        public void run() {
            if (mScanner != null) {
                mScanner.stopScan(scanCallback);
            }
            ScanResults results = new ScanResults();
            // A null lock list, an address not in it, or an unknown manufacturer leaves make
            // empty, and that device is left out of the results.
            ArrayList<LockEntry> locks = AppSession.getInstance().getLocks();
            for (ScanResult result : foundDevices) {
                BluetoothDevice device = result.getDevice();
                String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                String make = "";
                for (int i = 0; locks != null && i < locks.size(); i++) {
                    // When the list holds the same MAC twice, the last entry's manufacturer wins;
                    // the comparison ignores case.
                    if (locks.get(i).getLockInfo().getMacAddress().equalsIgnoreCase(device.getAddress())) {
                        make = locks.get(i).getLockInfo().getManufacturer();
                    }
                }
                // The manufacturer must match the constant exactly, case included.
                if (make.equals(NOKE)) {
                    // a Noke lock advertises the MAC the server knows it by as its name
                    results.getNokeDevices().add(new NokeDevice(name == null ? device.getAddress() : name, device));
                } else if (make.equals(AIRBOLT)) {
                    results.getAirBoltDevices().add(new BleDevice(device.getAddress(), device));
                } else if (make.equals(SMART_ARMOR)) {
                    results.getSmartArmorDevices().add(new SmartArmorCipher(device.getAddress(), device));
                } else if (make.equals(ASTUTE_ACCESS)) {
                    results.getAccessDevices().add(new AccessDevice(device.getAddress(), device, advertisedBattery(name)));
                }
            }
            Intent intent = new Intent(FOUND_DEVICES);
            intent.putExtra(FOUND_DEVICES, results);
            LocalBroadcastManager.getInstance(LockVueBLESDK.this).sendBroadcast(intent);

            // one-step unlock: connect to a Noke lock by itself, so its session arrives untapped
            if (mGatt == null && !results.getNokeDevices().isEmpty() && PreferenceManager
                    .getDefaultSharedPreferences(LockVueBLESDK.this).getBoolean("onestepunlock", false)) {
                connectNoke(results.getNokeDevices().get(0));
            }
        }
    };

    /** The battery an Astute Access lock advertises in its name, 0 when the name does not parse. */
    private int advertisedBattery(String name) {
        try {
            // Any RuntimeException gives 0, including the NullPointerException from unboxing a
            // missing battery entry and a ClassCastException from a non-Integer value.
            return (Integer) new AdvertisementParser().parse(name).get("battery");
        } catch (RuntimeException e) {
            Log.e(TAG, "No Astute Access advertisement in " + name);
            return 0;
        }
    }

    public void connectNoke(NokeDevice device) {
        // The NokeDevice is kept as mNoke so that later broadcasts carry its name as MAC_ADDRESS.
        connect(device.getDevice(), NOKE, device);
    }

    public void sendNokeCommand(NokeDevice device, String command) {
        write(BleHexUtils.fromHexString(command));
    }

    /** Connects and writes the code; ACTION_RESPONSE_CODE_WRITE follows the write. */
    public void connectAirBolt(BluetoothDevice device, String code) {
        // connect is posted before write's queue runnable, so it runs first and sets busy. The
        // code write then waits in ops until servicesDiscovered starts the queue after the status
        // subscription.
        connect(device, AIRBOLT, null);
        write(BleHexUtils.fromHexString(code));
    }

    /** The screen encrypts the answers to the lock's data with the key and IV. */
    public void connectSmartArmor(BluetoothDevice device, String aesKey, String iv) {
        connect(device, SMART_ARMOR, null);
    }

    /** The challenge exchange runs here, with the AES key and the EKey table. */
    public void connectAccessLock(BluetoothDevice device, String aesKey, String eKey) {
        // Decoded on the caller's thread before the connect is posted, so they are in place by the
        // time the lock's challenge arrives.
        mAesKey = BleHexUtils.fromHexString(aesKey);
        mEKey = BleHexUtils.fromHexString(eKey);
        connect(device, ASTUTE_ACCESS, null);
    }

    public void readLockCharacteristic() {
        // The value comes back through onCharacteristicRead and received as
        // ACTION_LOCK_STATUS_AVAILABLE. mGatt is read when the operation starts, not when it is
        // queued.
        queue(BleDevice.accessServiceUuid, BleDevice.accessStatusUuid, new Op() {
            public boolean start(BluetoothGattCharacteristic c) {
                return mGatt.readCharacteristic(c);
            }
        });
    }

    /** Writes a packet to the lock; a null packet (a failed encryption) is dropped. */
    public void writeData(byte[] data) {
        if (data == null) {
            Log.e(TAG, "No data to write");
            return;
        }
        write(data);
    }

    /** After the unlock: the battery, read from the lock or, for Astute Access, from the scan. */
    public void acknowledgeUnlock() {
        handler.post(new Runnable() {
            public void run() {
                if (mMake.equals(ASTUTE_ACCESS)) {
                    // Sent without EXTRA_DATA; for this make the battery comes from the scan's
                    // AccessDevice.
                    broadcast(ACTION_BATTERY_AVAILABLE, null);
                } else {
                    // Other makes read the standard battery level, and the value goes out as
                    // ACTION_BATTERY_AVAILABLE.
                    queue(BleDevice.batteryServiceUuid, BleDevice.batteryLevelUuid, new Op() {
                        public boolean start(BluetoothGattCharacteristic c) {
                            return mGatt.readCharacteristic(c);
                        }
                    });
                }
            }
        });
    }

    public void disconnect() {
        handler.post(new Runnable() {
            public void run() {
                // Captured so the timer below can tell whether this same connection is still
                // current.
                final BluetoothGatt gatt = mGatt;
                if (gatt != null) {
                    gatt.disconnect();
                }
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // If the disconnect callback has already closed it, or a new connect has
                        // replaced it, mGatt differs and nothing more happens. With no connection
                        // at all, null equals null, so ACTION_GATT_DISCONNECTED still goes out
                        // after DISCONNECT_TIMEOUT.
                        if (mGatt == gatt) {
                            closeGatt();
                            broadcast(ACTION_GATT_DISCONNECTED, null);
                        }
                    }
                }, DISCONNECT_TIMEOUT);
            }
        });
    }

    private void connect(final BluetoothDevice device, final String make, final NokeDevice noke) {
        handler.post(new Runnable() {
            public void run() {
                // Closes any earlier connection and drops its queued operations; late callbacks
                // from that connection then fail the gatt == mGatt check.
                closeGatt();
                mMake = make;
                mNoke = noke;
                // operations asked for now wait for the services
                busy = true;
                // autoConnect false makes a direct connection attempt.
                mGatt = device.connectGatt(LockVueBLESDK.this, false, gattCallback);
                if (mGatt == null) {
                    broadcast(BLUETOOTH_GATT_ERROR, null);
                }
            }
        });
    }

    /**
     * Clearing ops and busy together keeps operations of the old connection from running on the
     * next one.
     */
    private void closeGatt() {
        if (mGatt != null) {
            mGatt.close();
        }
        mGatt = null;
        ops.clear();
        busy = false;
    }

    // One GATT operation at a time: each starts when the callback of the one before has come

    private interface Op {
        /**
         * Returns whether the GATT call started; false makes the queue call done at once, so it
         * keeps moving.
         */
        boolean start(BluetoothGattCharacteristic c);
    }

    /** Queues an operation from any thread. */
    private void queue(final UUID service, final UUID characteristic, final Op op) {
        handler.post(new Runnable() {
            public void run() {
                // add and next run together on the handler, so the queue is only touched on the
                // main thread.
                add(service, characteristic, op);
                next();
            }
        });
    }

    private void add(final UUID service, final UUID characteristic, final Op op) {
        ops.add(new Runnable() {
            public void run() {
                // Service and characteristic are looked up when the operation starts, so
                // operations queued before discovery can still find them; a missing one is logged
                // and skipped.
                BluetoothGattService s = mGatt == null ? null : mGatt.getService(service);
                BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(characteristic);
                if (c == null || !op.start(c)) {
                    Log.e(TAG, "GATT operation on " + characteristic + " did not start");
                    done();
                }
            }
        });
    }

    private void next() {
        // Starts at most one operation, and only when none is running.
        if (!busy && !ops.isEmpty()) {
            busy = true;
            ops.poll().run();
        }
    }

    private void done() {
        busy = false;
        next();
    }

    private void write(final byte[] data) {
        queue(BleDevice.accessServiceUuid, BleDevice.accessWriteUuid, new Op() {
            public boolean start(BluetoothGattCharacteristic c) {
                // Each queued write sets its own bytes on the characteristic just before writing,
                // so writes queued back to back do not overwrite each other.
                c.setValue(data);
                return mGatt.writeCharacteristic(c);
            }
        });
    }

    private void subscribe(UUID characteristic) {
        // Uses add rather than queue, because servicesDiscovered is already on the handler and has
        // to build the whole order before anything starts.
        add(BleDevice.accessServiceUuid, characteristic, new Op() {
            public boolean start(BluetoothGattCharacteristic c) {
                // Turning on notifications needs both the local enable and the descriptor write;
                // onDescriptorWrite then ends the operation.
                BluetoothGattDescriptor d = c.getDescriptor(BleDevice.clientConfigUuid);
                if (d == null || !mGatt.setCharacteristicNotification(c, true)) {
                    return false;
                }
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return mGatt.writeDescriptor(d);
            }
        });
    }

    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        if (mMake.equals(NOKE) && mNoke != null) {
            // Only Noke broadcasts carry the device's name as MAC_ADDRESS.
            intent.putExtra(MAC_ADDRESS, mNoke.name);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // GATT callbacks come on a binder thread, so each one is moved to the main handler
            // before it touches any state.
            handler.post(new Runnable() {
                public void run() {
                    connectionChanged(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            handler.post(new Runnable() {
                public void run() {
                    if (gatt == mGatt) {
                        servicesDiscovered();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(new Runnable() {
                public void run() {
                    if (gatt == mGatt) {
                        // Any status ends the descriptor write and starts the next operation.
                        done();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(new Runnable() {
                public void run() {
                    if (gatt == mGatt) {
                        if (mMake.equals(AIRBOLT)) {
                            // Sent after every completed write while the make is AirBolt, code
                            // writes included.
                            broadcast(ACTION_RESPONSE_CODE_WRITE, null);
                        }
                        done();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            // Read on the callback thread before posting, so the runnable holds this callback's
            // array instead of reading the characteristic later.
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                public void run() {
                    if (gatt == mGatt) {
                        received(characteristic.getUuid(), value);
                        done();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                public void run() {
                    if (gatt == mGatt) {
                        // Notifications are not queued operations, so they do not call done.
                        received(characteristic.getUuid(), value);
                    }
                }
            });
        }
    };

    private void connectionChanged(BluetoothGatt gatt, int status, int newState) {
        if (gatt != mGatt) {
            return;
        }
        // Any failing status closes the connection, whatever the new state.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "GATT error " + status);
            closeGatt();
            broadcast(BLUETOOTH_GATT_ERROR, null);
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            broadcast(ACTION_GATT_CONNECTED, null);
            // On success, onServicesDiscovered goes on to start the queue; on failure busy stays
            // set and queued operations wait.
            if (!gatt.discoverServices()) {
                Log.e(TAG, "Service discovery did not start");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Once the connection is closed here, the delayed check in disconnect finds mGatt
            // changed and does not broadcast a second time.
            closeGatt();
            broadcast(ACTION_GATT_DISCONNECTED, null);
        }
    }

    /** Turns on the make's notifications ahead of the operations already asked for. */
    private void servicesDiscovered() {
        // Rebuilds the queue as subscriptions first, then what was asked for during connect. For
        // example, an AirBolt connect with a code becomes [status subscription, write]. An Astute
        // Access connect becomes [status, notify], and a Noke connect [notify subscription,
        // NOKE_CONNECTED, asked operations].
        ArrayDeque<Runnable> asked = new ArrayDeque<>(ops);
        ops.clear();
        if (mMake.equals(NOKE)) {
            subscribe(BleDevice.accessNotifyUuid);
            // NOKE_CONNECTED goes out only after the notify subscription finishes, so commands
            // sent in response to it have their replies delivered.
            ops.add(new Runnable() {
                public void run() {
                    broadcast(NOKE_CONNECTED, null);
                    done();
                }
            });
        } else {
            subscribe(BleDevice.accessStatusUuid);
            if (!mMake.equals(AIRBOLT)) {
                subscribe(BleDevice.accessNotifyUuid);
            }
        }
        ops.addAll(asked);
        // Clears the busy flag set in connect, so next can start the rebuilt queue.
        busy = false;
        next();
    }

    private void received(UUID characteristic, byte[] value) {
        if (characteristic.equals(BleDevice.accessStatusUuid)) {
            broadcast(ACTION_LOCK_STATUS_AVAILABLE, value);
        } else if (characteristic.equals(BleDevice.batteryLevelUuid)) {
            broadcast(ACTION_BATTERY_AVAILABLE, value);
        } else if (mMake.equals(NOKE)) {
            // The first byte decides the broadcast: NOKE_STATUS_PACKET goes out as
            // NOKE_STATUS_DATA, anything else or an empty value as RECEIVED_APP_DATA.
            broadcast(value.length > 0 && value[0] == NOKE_STATUS_PACKET ? NOKE_STATUS_DATA : RECEIVED_APP_DATA, value);
        } else if (mMake.equals(SMART_ARMOR)) {
            broadcast(ACTION_DATA_AVAILABLE, value);
        } else if (mMake.equals(ASTUTE_ACCESS)) {
            // For Astute Access, every value that comes from neither the status nor the battery
            // characteristic is taken as a challenge.
            answerChallenge(value);
        }
    }

    /**
     * Astute Access: the lock sends its IV and, AES-CTR encrypted with it, an 8-byte challenge;
     * the answer is the EKey table's response with its CRC, encrypted with the next nonce. The
     * lock then reports its state.
     */
    private void answerChallenge(byte[] hello) {
        try {
            // The first 16 bytes are the IV and the rest is ciphertext; for example, a 24-byte
            // hello gives an 8-byte challenge. A hello shorter than 16 bytes makes copyOfRange
            // throw, and the catch below handles it.
            byte[] iv = Arrays.copyOf(hello, 16);
            byte[] challenge = AccessDevice.decryptAesCtr(Arrays.copyOfRange(hello, 16, hello.length), mAesKey, iv);
            byte[] response = new ChallengeResponder(mEKey).computeResponse(mAesKey, challenge);
            byte[] crc = BleHexUtils.fromHexString(AccessDevice.crc32Hex(response));
            // The CRC bytes are appended after the response, giving an answer of response.length +
            // crc.length bytes.
            byte[] answer = Arrays.copyOf(response, response.length + crc.length);
            System.arraycopy(crc, 0, answer, response.length, crc.length);
            write(AccessDevice.encryptAesCtr(answer, mAesKey, AccessDevice.buildNonce(iv, 1)));
        } catch (Exception e) {
            // After any failure nothing is written, so the lock receives no answer.
            Log.e(TAG, "Astute Access challenge: " + e);
        }
    }
}
