/*
 * Stands in for an Astute Access deadbolt, under Robolectric (radio and GATT in BleLock). Its
 * advertised name packs 12 bytes into 16 characters of its 64-symbol alphabet: bytes 5-10 its MAC,
 * byte 11 the fresh bit and its battery. When the app subscribes to its notifications it sends a
 * new IV and, AES-CTR encrypted with its key and that IV, an 8-byte challenge. It opens on the
 * EKey table's response to the challenge followed by its CRC32 little-endian, AES-CTR encrypted
 * with the next nonce (the IV with byte 12 one up, or byte 13 when byte 12 is 0xFF); anything else:
 * state 254. Its IV's byte 12 is 0xFF and its challenges have a CRC32 whose low byte is 0, so an
 * answer that mishandles either fails.
 */
package solnora.apps.astute.lockvue.host;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AstuteAccessLock extends BleLock {
    private static final String ALPHABET = "kEouKz2tSQsT4I6gW8BLbNUnxifvH/qDOR5cj-13JYmXFVAwP9erC0yM7dahpZGl";
    private final SecretKeySpec key = new SecretKeySpec(HexFormat.of().parseHex(material.get("aesKey")), "AES");
    private final byte[] table = HexFormat.of().parseHex(material.get("eKey"));
    private byte[] iv;
    /** The challenge's response followed by its CRC32. */
    private byte[] expected;

    AstuteAccessLock(String mac, Map<String, String> material) {
        super(mac, material);
    }

    @Override
    String advertisedName() {
        byte[] data = new byte[12];
        System.arraycopy(HexFormat.of().parseHex(mac.replace(":", "")), 0, data, 5, 6);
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
            random.nextBytes(iv);
            iv[12] = (byte) 0xFF;
            byte[] challenge = new byte[8];
            CRC32 crc = new CRC32();
            do {
                random.nextBytes(challenge);
                expected = new byte[12];
                for (int c = 0; c < 8; c++) {
                    expected[c] = table[challenge[c] & 0x7F];
                    if (c > 0) expected[c] = (byte) ((expected[c] + table[expected[c - 1] & 0x7F]) % 255);
                }
                crc.reset();
                crc.update(expected, 0, 8);
            } while ((crc.getValue() & 0xFF) != 0);
            for (int i = 0; i < 4; i++) expected[8 + i] = (byte) (crc.getValue() >> 8 * i);
            try {
                byte[] hello = Arrays.copyOf(iv, 24);
                System.arraycopy(ctr(iv).doFinal(challenge), 0, hello, 16, 8);
                notify(notify, hello);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    void written(byte[] value) throws Exception {
        byte[] nonce = iv.clone();
        nonce[iv[12] == (byte) 0xFF ? 13 : 12]++;
        if (Arrays.equals(ctr(nonce).doFinal(value), expected)) {
            open();
        } else {
            refuse();
        }
    }

    private Cipher ctr(byte[] nonce) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(nonce));
        return aes;
    }
}
