/*
 * Stands in for a Smart Armor padlock, under Robolectric (radio and GATT in BleLock). When the app
 * subscribes to its data it sends a new 4-byte challenge. It opens on the challenge scaled by the
 * high multiplier, and answers the challenge scaled by the low one (the status command) with its
 * state; both AES-CBC encrypted with its key and IV, as SmartArmorCipher does. Anything else: 254.
 */
package solnora.apps.astute.lockvue.host;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import solnora.apps.astute.lockvue.c.SmartArmorCipher;
import solnora.apps.astute.lockvue.crypto.LockCrypto;

class SmartArmorLock extends BleLock {
    private final SmartArmorCipher cipher = new SmartArmorCipher(mac, device);
    private String challenge;

    SmartArmorLock(String mac, Map<String, String> material) {
        super(mac, material);
    }

    @Override
    void subscribed(UUID characteristic) {
        if (characteristic.equals(notify.getUuid())) {
            byte[] data = new byte[4];
            random.nextBytes(data);
            challenge = LockCrypto.toHex(data);
            notify(notify, data);
        }
    }

    @Override
    void written(byte[] value) {
        if (Arrays.equals(value, encrypted(cipher.buildResponseCommand(challenge)))) {
            open();
        } else if (Arrays.equals(value, encrypted(cipher.buildStatusCommand(challenge)))) {
            notify(status, status.getValue());
        } else {
            refuse();
        }
    }

    private byte[] encrypted(String hex) {
        return cipher.encrypt(LockCrypto.fromHex(hex), material.get("aesKey"), material.get("iv"));
    }
}
