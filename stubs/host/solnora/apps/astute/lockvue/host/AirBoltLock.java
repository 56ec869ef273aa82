/*
 * Stands in for an AirBolt lock, under Robolectric (radio and GATT in BleLock): it opens when the
 * app writes its code (the hex of the seed's "code" as bytes), else reports state 254.
 */
package solnora.apps.astute.lockvue.host;

import java.util.Arrays;
import java.util.Map;

import solnora.apps.astute.lockvue.crypto.LockCrypto;

class AirBoltLock extends BleLock {

    AirBoltLock(String mac, Map<String, String> material) {
        super(mac, material);
    }

    @Override
    void written(byte[] value) {
        if (Arrays.equals(value, LockCrypto.fromHex(material.get("code")))) {
            open();
        } else {
            refuse();
        }
    }
}
