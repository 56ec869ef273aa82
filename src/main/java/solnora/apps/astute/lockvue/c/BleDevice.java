/*
 * Pairs a lock's Bluetooth address and device handle with settable firmware version, password and
 * command values, and publishes the service and characteristic UUIDs used to reach it over GATT.
 * The vendor UUIDs share one base and differ only in the first group; the others are 16-bit
 * Bluetooth SIG ids written out on the standard base 0000xxxx-0000-1000-8000-00805f9b34fb.
 * clientConfigUuid is the standard descriptor that is written on a characteristic to turn on its
 * notifications.
 */
package solnora.apps.astute.lockvue.c;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class BleDevice {
    private String address;
    private BluetoothDevice device;
    private String firmwareVersion;
    private String password;
    private String command;
    public void setPassword(String password) {
        this.password = password;
    }


    public BleDevice(String address, BluetoothDevice device) {
        this.address = address;
        this.device = device;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    /** The unlock code the server handed out for this lock. */
    public void setCommand(String command) {
        this.command = command;
    }
    public BluetoothDevice getDevice() {
        return device;
    }

    /** Astute service */
    public final static UUID
            accessServiceUuid = UUID.fromString("259D0001-2ED9-4645-8BDA-5267DB5CABB7"),
            accessWriteUuid = UUID.fromString("259D0002-2ED9-4645-8BDA-5267DB5CABB7"),
            accessNotifyUuid = UUID.fromString("259D0003-2ED9-4645-8BDA-5267DB5CABB7"),
            accessConfigUuid = UUID.fromString("259D0006-2ED9-4645-8BDA-5267DB5CABB7"),
            accessStatusUuid = UUID.fromString("259D0007-2ED9-4645-8BDA-5267DB5CABB7"),
    txPowerServiceUuid = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb"),
            txPowerLevelUuid = UUID.fromString("00002A07-0000-1000-8000-00805f9b34fb"),
    clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Standard battery and device information services, each followed by the characteristics read
     * from it.
     */
    public final static UUID
            //Querying battery power
            batteryServiceUuid = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"),
                    batteryLevelUuid= UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),

    //request manufacturer name
    deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
            manufacturerNameUuid= UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"),
    //request model info
    modelNumberUuid= UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

    /**
     * Further vendor characteristics on the same base as accessServiceUuid, then the standard
     * immediate alert service and its alert level characteristic.
     */
    public final static UUID
    accessCommandUuid = UUID.fromString("259D0016-2ED9-4645-8BDA-5267DB5CABB7"),
            accessResponseUuid = UUID.fromString("259D0017-2ED9-4645-8BDA-5267DB5CABB7"),
            accessDataUuid = UUID.fromString("259D0018-2ED9-4645-8BDA-5267DB5CABB7"),
            accessEventUuid = UUID.fromString("259D0019-2ED9-4645-8BDA-5267DB5CABB7"),
     immediateAlertServiceUuid = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb"),
            alertLevelUuid = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");


}
