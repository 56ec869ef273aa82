/*
 * Keeps a lock's address and Bluetooth handle alongside a secret and the last data received, and
 * builds replies by reading a hex string as a number and multiplying it by one of two fixed
 * factors. Per the method comments, the high factor answers data notifications and the low one
 * builds the status command. It also wraps AES in CBC mode: encrypt takes hex key and IV and
 * returns null on failure, while the static helpers throw.
 */
package solnora.apps.astute.lockvue.c;

import solnora.apps.astute.lockvue.common.BleHexUtils;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SmartArmorCipher {
    private String address;
    private BluetoothDevice device;
    private String secret = "";
    private String lastData = "";
    /**
     * 0x10 is 16 and 0x11 is 17; multiplying by 16 shifts the hex one digit left, e.g. "0a"
     * becomes "a0".
     */
    private byte lowMultiplier = 0x10;
    private byte highMultiplier = 0x11;

    private String logTag="SmartArmorDevice";

    public SmartArmorCipher(String address, BluetoothDevice device) {
        this.address = address;
        this.device = device;
    }
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    // multiplies a hex number and returns it as even-length hex, or "" on error
    public String multiplyHex(String hexs, byte multiplier) {
        try {

            Long hexStringVal = Long.parseLong(hexs, 16);
            Long multiplied = Long.valueOf(hexStringVal.longValue() * multiplier);

            hexs = Long.toHexString(multiplied);
            // Pads odd lengths to whole bytes, e.g. "10" times 17 is 272, hex "110", returned as
            // "0110"; "0f" times 17 is "ff", kept.
            if ((hexs.length() % 2) != 0) {
                hexs = "0" + hexs;
            }

        } catch (Exception e) {
            Log.e(logTag,e.getLocalizedMessage());
            hexs = "";
        }
        return hexs;
    }
    public String scaleLow(String hexs) {
        return multiplyHex(hexs, lowMultiplier);
    }
    public String scaleHigh(String hexs) {
        return multiplyHex(hexs, highMultiplier);
    }
    // The answer to a data notification the lock sent
    public String buildResponseCommand(String data) {
        return scaleHigh(data);
    }
    // The status command that follows an unlock, built from the last data
    public String buildStatusCommand(String data) {
        return scaleLow(data);
    }
    public String getLastData() {
        return lastData;
    }
    public void setLastData(String lastData) {
        this.lastData = lastData;
    }
    public String getSecret() {
        return secret;
    }
    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * key and iv are hex decoded by BleHexUtils; any exception is logged and null returned, so
     * callers must check for null.
     */
    public byte[] encrypt(byte[] inputBytes, String key, String iv){
        byte[] data = null;
        try {
            data = encryptAesCbc(inputBytes, BleHexUtils.fromHexString(key), BleHexUtils.fromHexString(iv));
        } catch (Exception e) {
            Log.e(logTag, e.getLocalizedMessage());
        }
        return data;
    }
    public static byte[] encryptAesCbc(byte[] inputBytes, byte[] keyBytes, byte[] iv) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec ivGiven = new IvParameterSpec(iv);
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        // Needs a provider offering ZeroBytePadding, or getInstance throws; input is filled with
        // zero bytes to whole 16-byte blocks, e.g. 5 bytes give 16.
        Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivGiven);
        return cipher.doFinal(inputBytes);

    }

    public static byte[] decryptAesCbc(byte[] inputBytes, byte[] keyBytes, byte[] iv) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec ivGiven = new IvParameterSpec(iv);
        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        // With NoPadding the input must be a multiple of 16 bytes or doFinal throws
        // IllegalBlockSizeException; padding zero bytes stay in the output.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivGiven);
        return cipher.doFinal(inputBytes);
    }
}
