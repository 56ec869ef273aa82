/*
 * Wraps a raw key in a javax.crypto AES cipher in ECB mode with no padding and exposes single-call
 * encryption.
 */
package solnora.apps.astute.lockvue.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private byte[] key;

    public AesCipher(byte[] key) {
        this.key = key;
    }

    // encrypts a byte array using ECB
    public byte[] encrypt(byte[] plain) throws Exception {
        Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
        return cipher.doFinal(plain);
    }

    /**
     * The stored bytes are used directly as the AES key, so they must be 16, 24 or 32 bytes long.
     * With no padding, doFinal throws unless the input length is a multiple of 16.
     */
    private Cipher getCipher(int mode) throws Exception{
        byte[] initVector = this.key;
        SecretKeySpec skeySpec = new SecretKeySpec(initVector, "AES");
        // Instantiate the cipher
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, skeySpec);
        return cipher;
    }
}
