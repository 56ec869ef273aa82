/*
 * Stands in for a Noke padlock (or KeyLokr), under Robolectric (radio and GATT in BleLock). When the
 * app subscribes to its notifications it sends its status packet: 0x01, 0x00, the battery value
 * 2000 + 10 * percent little-endian, and a new 4-byte nonce; that packet is the session. It opens
 * on the command session || command || tag made with its key (unlockCommand, which the lock server
 * also hands out), answering {0x02, 0x60}; anything else gets {0x02, 0x61}. OPEN_TIME later
 * it shuts down: {0x02, 0x64}, then it drops the connection and sleeps (stops advertising) until
 * it is brought in range again, as a Noke lock wakes only when pressed.
 */
package solnora.apps.astute.lockvue.host;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class NokeLock extends BleLock {
    private byte[] session;

    NokeLock(String mac, Map<String, String> material) {
        super(mac, material);
    }

    /** session || command || the last 4 bytes of the AES-ECB block of both, zero-padded, under the key. */
    static byte[] unlockCommand(String key, String session, String command) throws GeneralSecurityException {
        byte[] plain = HexFormat.of().parseHex(session + command);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(key), "AES"));
        byte[] block = aes.doFinal(Arrays.copyOf(plain, 16));
        byte[] out = Arrays.copyOf(plain, plain.length + 4);
        System.arraycopy(block, 12, out, plain.length, 4);
        return out;
    }

    @Override
    void subscribed(UUID characteristic) {
        int battery = 2000 + 10 * BATTERY;
        session = new byte[8];
        random.nextBytes(session);
        session[0] = 0x01;
        session[1] = 0x00;
        session[2] = (byte) battery;
        session[3] = (byte) (battery >> 8);
        notify(notify, session);
    }

    @Override
    void written(byte[] value) throws Exception {
        if (Arrays.equals(value, unlockCommand(material.get("key"), HexFormat.of().formatHex(session), material.get("command")))) {
            open();
        } else {
            refuse();
        }
    }

    @Override
    void open() {
        notify(notify, new byte[]{0x02, 0x60});
        handler.postDelayed(() -> {
            notify(notify, new byte[]{0x02, 0x64});
            handler.postDelayed(this::takeAway, 500);
        }, OPEN_TIME);
    }

    @Override
    void refuse() {
        notify(notify, new byte[]{0x02, 0x61});
    }
}
