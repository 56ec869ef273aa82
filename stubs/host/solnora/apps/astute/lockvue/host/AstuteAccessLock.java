/*
 * Stands in for an Astute Access deadbolt, under Robolectric (radio and GATT in BleLock). Its
 * advertised name packs 12 bytes into 16 characters of its 64-symbol alphabet: bytes 5-10 its MAC,
 * byte 11 the fresh bit and its battery. When the app subscribes to its notifications it sends a
 * new IV and, AES-CTR encrypted with its key and that IV, an 8-byte challenge. It opens on the
 * EKey table's response to the challenge followed by its CRC (AccessDevice.crc32Hex), AES-CTR
 * encrypted with the next nonce (AccessDevice.buildNonce(iv, 1)); anything else: state 254.
 */
package solnora.apps.astute.lockvue.host;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import solnora.apps.astute.lockvue.b.AccessDevice;
import solnora.apps.astute.lockvue.b.ChallengeResponder;
import solnora.apps.astute.lockvue.crypto.LockCrypto;

class AstuteAccessLock extends BleLock {
    private static final String ALPHABET = "kEouKz2tSQsT4I6gW8BLbNUnxifvH/qDOR5cj-13JYmXFVAwP9erC0yM7dahpZGl";
    private final byte[] key = LockCrypto.fromHex(material.get("aesKey"));
    private byte[] iv;
    private byte[] challenge;

    AstuteAccessLock(String mac, Map<String, String> material) {
        super(mac, material);
    }

    @Override
    String advertisedName() {
        byte[] data = new byte[12];
        System.arraycopy(LockCrypto.fromHex(mac.replace(":", "")), 0, data, 5, 6);
        data[11] = (byte) (0x80 | BATTERY);
        BigInteger bits = new BigInteger(1, data);
        StringBuilder name = new StringBuilder();
        for (int i = 15; i >= 0; i--) {
            name.append(ALPHABET.charAt(bits.shiftRight(6 * i).intValue() & 63));
        }
        return name.toString();
    }

    @Override
    void subscribed(UUID characteristic) {
        if (characteristic.equals(notify.getUuid())) {
            iv = new byte[16];
            challenge = new byte[8];
            random.nextBytes(iv);
            random.nextBytes(challenge);
            try {
                notify(notify, LockCrypto.fromHex(LockCrypto.toHex(iv) + LockCrypto.toHex(AccessDevice.encryptAesCtr(challenge, key, iv))));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    void written(byte[] value) throws Exception {
        byte[] response = new ChallengeResponder(LockCrypto.fromHex(material.get("eKey"))).computeResponse(key, challenge);
        String expected = LockCrypto.toHex(response) + AccessDevice.crc32Hex(response);
        if (LockCrypto.toHex(AccessDevice.decryptAesCtr(value, key, AccessDevice.buildNonce(iv, 1))).equalsIgnoreCase(expected)) {
            open();
        } else {
            refuse();
        }
    }
}
