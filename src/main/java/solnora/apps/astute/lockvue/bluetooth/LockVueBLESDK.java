package solnora.apps.astute.lockvue.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

import solnora.apps.astute.lockvue.lock.ble.NokeDevice;

/**
 * The Bluetooth service both lock screens bind: scans for locks and drives each make's unlock.
 * (Skeleton: issue 8 fills in the work.)
 */
public class LockVueBLESDK extends Service {

    public final ArrayList<Object> foundDevices = new ArrayList<>();

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public LockVueBLESDK getService() {
            return LockVueBLESDK.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() {
        return true;
    }

    public void startScan() {
    }

    public void stopScan() {
    }

    public void connectNoke(NokeDevice device) {
    }

    public void sendNokeCommand(NokeDevice device, String command) {
    }

    public void connectAirBolt(BluetoothDevice device, String code) {
    }

    public void connectSmartArmor(BluetoothDevice device, String aesKey, String iv) {
    }

    public void connectAccessLock(BluetoothDevice device, String aesKey, String eKey) {
    }

    public void readLockCharacteristic() {
    }

    public void writeData(byte[] data) {
    }

    public void acknowledgeUnlock() {
    }

    public void disconnect() {
    }
}
