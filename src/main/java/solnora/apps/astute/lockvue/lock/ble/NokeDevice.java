package solnora.apps.astute.lockvue.lock.ble;

import android.bluetooth.BluetoothDevice;

import solnora.apps.astute.lockvue.common.BleHexUtils;

/**
 * A Noke lock found by a scan. Its name is the lock's MAC as the server writes it.
 */
public class NokeDevice {
    public String name;
    private final BluetoothDevice device;
    private byte[] payload;

    public NokeDevice(String name, BluetoothDevice device) {
        this.name = name;
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The status payload the lock sends once connected.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * The status payload as hex: the session an unlock command must answer.
     */
    public String getSession() {
        return BleHexUtils.toHexString(payload, false);
    }
}
