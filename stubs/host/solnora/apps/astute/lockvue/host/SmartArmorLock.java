/*
 * Stands in for a Smart Armor padlock, under Robolectric (radio and GATT in BleLock). When the app
 * subscribes to its data it sends a new 4-byte challenge. It opens on the challenge times 0x11, and
 * answers the challenge times 0x10 (the status command) with its state; each product as its
 * shortest even-length hex, zero-padded to the next block and AES-CBC encrypted with its key and IV.
 * Anything else: 254.
 */
package solnora.apps.astute.lockvue.host;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SmartArmorLock extends BleLock {
    private long challenge;

    SmartArmorLock(String mac, Map<String, String> material) {
        super(mac, material);
    }

    @Override
    void subscribed(UUID characteristic) {
        if (characteristic.equals(notify.getUuid())) {
            byte[] data = new byte[4];
            random.nextBytes(data);
            challenge = Long.parseLong(HexFormat.of().formatHex(data), 16);
            notify(notify, data);
        }
    }

    @Override
    void written(byte[] value) throws GeneralSecurityException {
        if (Arrays.equals(value, encrypted(challenge * 0x11))) {
            open();
        } else if (Arrays.equals(value, encrypted(challenge * 0x10))) {
            notify(status, status.getValue());
        } else {
            refuse();
        }
    }

    private byte[] encrypted(long product) throws GeneralSecurityException {
        String hex = Long.toHexString(product);
        byte[] plain = HexFormat.of().parseHex(hex.length() % 2 == 0 ? hex : "0" + hex);
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(material.get("aesKey")), "AES"),
                new IvParameterSpec(HexFormat.of().parseHex(material.get("iv"))));
        return aes.doFinal(Arrays.copyOf(plain, plain.length / 16 * 16 + 16));
    }
}
