/*
 * Holds a scanned lock's address, Bluetooth handle and battery level, and offers static protocol
 * helpers: AES in counter mode to encrypt and decrypt, a byte-swapped CRC32 rendered as hex, and a
 * nonce builder that advances a 16-byte IV by a command count. The helpers touch no instance
 * state, so they can be called without an object.
 */
package solnora.apps.astute.lockvue.b;

import android.bluetooth.BluetoothDevice;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Access device with AES-CTR and CRC32 helpers
 */
public class AccessDevice {
    private String address="";
    private BluetoothDevice device;
    private int batteryLevel = 0;
    public static byte[] defaultHeader = new byte[]{64, -30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private String token = "";

    private byte requestCode = 0x10;
    private byte responseCode = 0x11;
    private String serviceName = "AstuteAccessDevice";
    private String serialNumber = "";


    public AccessDevice(String address, BluetoothDevice device,int batteryLevel) {
        this.address = address;
        this.device = device;
        this.batteryLevel=batteryLevel;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    //AES-CTR encryption
    public static byte[] encryptAesCtr(byte[] buffer, byte[] keyBuffer, byte[] ivBuffer) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec ivGiven = new IvParameterSpec(ivBuffer);
        SecretKeySpec skeySpec = new SecretKeySpec(keyBuffer, "AES");
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivGiven);
        return cipher.doFinal(buffer);

    }

    //AES-CTR decryption
    public static byte[] decryptAesCtr(byte[] encrypted, byte[] keyBuffer, byte[] ivBuffer) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec ivGiven = new IvParameterSpec(ivBuffer);
        SecretKeySpec skeySpec = new SecretKeySpec(keyBuffer, "AES");
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivGiven);
        return cipher.doFinal(encrypted);
    }

    //CRC32 of the data as byte-swapped hex
    public static String crc32Hex(byte[] data) {
        CRC32 csum = new CRC32();
        csum.update(data);
        // The cast keeps the low 32 bits; the shifts and masks then reverse the four bytes, e.g.
        // 0x12345678 becomes 0x78563412.
        int crc = (int) csum.getValue();
        int swapped = crc << 24 & 0xff000000 | crc << 8 & 0xff0000 | crc >> 8 & 0xff00 | crc >> 24 & 0xff;
        String crc32Value = Integer.toHexString(swapped);
        // toHexString drops leading zeros, so pad to eight digits, e.g. 0x00abcdef gives "abcdef",
        // then "00abcdef".
        while (crc32Value.length() != 8)
            crc32Value = "0" + crc32Value;
        return crc32Value;
    }
    //Construct 16 byte Nonce
    public static byte[] buildNonce(byte[] incomingIv, int numCommands) {
        byte[] newIv;
        // The first 12 bytes stay as they are and only the tail changes, so incomingIv needs more
        // than 12 bytes, and at least 14 when byte 12 is 0xFF.
        byte[] tempByteArray = Arrays.copyOfRange(incomingIv, 12, incomingIv.length);

        // Adds with no carry, wrapping modulo 256: byte 12 = 0x05 with numCommands 3 becomes 0x08,
        // but if byte 12 is 0xFF, byte 13 is raised instead, e.g. 0x02 becomes 0x05.
        if (tempByteArray[0] == (byte) 0xFF) {
            tempByteArray[1] = (byte) (tempByteArray[1] + numCommands);
        } else {
            tempByteArray[0] = (byte) (tempByteArray[0] + numCommands);
        }
        newIv = ArrayUtils.concatByteArrays(Arrays.copyOfRange(incomingIv, 0, 12), tempByteArray);
        return newIv;
    }
}
