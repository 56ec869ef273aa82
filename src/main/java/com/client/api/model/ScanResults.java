package com.client.api.model;

import java.io.Serializable;
import java.util.ArrayList;

import solnora.apps.astute.lockvue.b.AccessDevice;
import solnora.apps.astute.lockvue.c.BleDevice;
import solnora.apps.astute.lockvue.c.SmartArmorCipher;
import solnora.apps.astute.lockvue.lock.ble.NokeDevice;

/**
 * The locks one scan found, by make. It travels only in local broadcasts, which hand the same
 * object over without parcelling it.
 */
public class ScanResults implements Serializable {
    private final ArrayList<NokeDevice> nokeDevices = new ArrayList<>();
    private final ArrayList<BleDevice> airBoltDevices = new ArrayList<>();
    private final ArrayList<SmartArmorCipher> smartArmorDevices = new ArrayList<>();
    private final ArrayList<AccessDevice> accessDevices = new ArrayList<>();

    public ArrayList<NokeDevice> getNokeDevices() {
        return nokeDevices;
    }

    public ArrayList<BleDevice> getAirBoltDevices() {
        return airBoltDevices;
    }

    public ArrayList<SmartArmorCipher> getSmartArmorDevices() {
        return smartArmorDevices;
    }

    public ArrayList<AccessDevice> getAccessDevices() {
        return accessDevices;
    }
}
