package solnora.apps.astute.lockvue.lock.ble;

import solnora.apps.astute.lockvue.common.BleHexUtils;

/**
 * Packets as text for the logs.
 */
public class PacketFormatter {

    public static String formatHex(byte[] packet) {
        return packet == null ? "null" : BleHexUtils.toHexString(packet, true);
    }
}
