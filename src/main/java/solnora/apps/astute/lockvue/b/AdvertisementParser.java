/*
 * Turns an encoded advertisement string into device fields. Each character is mapped through a
 * fixed 64-entry table to a six-bit value, the bits are joined as text and the first 96 are cut
 * into 12 bytes. parse then reads a device id from bytes 5 to 10 and a flag bit and battery value
 * from byte 11.
 */
package solnora.apps.astute.lockvue.b;

import solnora.apps.astute.lockvue.common.BleHexUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AdvertisementParser {

    /**
     * Each of the 64 characters maps to a distinct value from 0 to 63, one per six-bit group;
     * lookups use a one-character string key.
     */
    private static final Map<String, Integer> charIndex = new HashMap<String, Integer>();
    static {
        charIndex.put("k", 0);
        charIndex.put("E", 1);
        charIndex.put("o", 2);
        charIndex.put("u", 3);
        charIndex.put("K", 4);
        charIndex.put("z", 5);
        charIndex.put("2", 6);
        charIndex.put("t", 7);
        charIndex.put("S", 8);
        charIndex.put("Q", 9);
        charIndex.put("s", 10);
        charIndex.put("T", 11);
        charIndex.put("4", 12);
        charIndex.put("I", 13);
        charIndex.put("6", 14);
        charIndex.put("g", 15);
        charIndex.put("W", 16);
        charIndex.put("8", 17);
        charIndex.put("B", 18);
        charIndex.put("L", 19);
        charIndex.put("b", 20);
        charIndex.put("N", 21);
        charIndex.put("U", 22);
        charIndex.put("n", 23);
        charIndex.put("x", 24);
        charIndex.put("i", 25);
        charIndex.put("f", 26);
        charIndex.put("v", 27);
        charIndex.put("H", 28);
        charIndex.put("/", 29);
        charIndex.put("q", 30);
        charIndex.put("D", 31);
        charIndex.put("O", 32);
        charIndex.put("R", 33);
        charIndex.put("5", 34);
        charIndex.put("c", 35);
        charIndex.put("j", 36);
        charIndex.put("-", 37);
        charIndex.put("1", 38);
        charIndex.put("3", 39);
        charIndex.put("J", 40);
        charIndex.put("Y", 41);
        charIndex.put("m", 42);
        charIndex.put("X", 43);
        charIndex.put("F", 44);
        charIndex.put("V", 45);
        charIndex.put("A", 46);
        charIndex.put("w", 47);
        charIndex.put("P", 48);
        charIndex.put("9", 49);
        charIndex.put("e", 50);
        charIndex.put("r", 51);
        charIndex.put("C", 52);
        charIndex.put("0", 53);
        charIndex.put("y", 54);
        charIndex.put("M", 55);
        charIndex.put("7", 56);
        charIndex.put("d", 57);
        charIndex.put("a", 58);
        charIndex.put("h", 59);
        charIndex.put("p", 60);
        charIndex.put("Z", 61);
        charIndex.put("G", 62);
        charIndex.put("l", 63);
    }

    /**
     * Packs string into 12 bytes
     **/
    public byte[] decodeBytes(String encodedString) {
        char[] esd = encodedString.toCharArray();
        int[] dExp = new int[esd.length];
        String binary = "";
        int byteN = 0;
        for(int i = 0; i < esd.length; i++) {
            char sextet = esd[i];
            // A character missing from the table makes get return null, and unboxing that throws
            // NullPointerException.
            int value = charIndex.get(sextet + "");
            dExp[i] = value;
            binary += toBinary(dExp[i], 6);
        }

        // Only the first 96 bits are used, so at least 16 characters are needed; with fewer,
        // substring throws, and characters past the sixteenth are ignored.
        byte[] bytes = new byte[12];
        byteN = 0;
        for (int i = 0; i < bytes.length; ++i) {
            int nextStart = byteN + 8;
            bytes[i] = (byte) (Integer.parseInt(binary.substring(byteN, nextStart), 2));
            byteN += 8;
        }
        return bytes;
    }

    /**
     * converts a number to a binary string of the given width
     */
    private static String toBinary(int exp, int padding) {
        String binary = "";

        for (int i = 0; i < padding; i++) {
            int remainder = exp % 2;
            switch (remainder) {
                case 0:
                    binary = "0" + binary;
                    break;
                case 1:
                    binary = "1" + binary;
                    break;
            }
            exp /= 2;
        }
        return binary;
    }

    public Map<String, Object> parse(String encodedData) {
        Map<String, Object> data = new HashMap<String, Object>();
        byte[] result = decodeBytes(encodedData);
        // Six bytes, indexes 5 to 10, become the lowercase hex device id.
        String deviceId = BleHexUtils.toHexString(Arrays.copyOfRange(result, 5,11), false).toLowerCase();
        data.put("device_id", deviceId);

        String binaryFreshbat = toBinary(result[11], 8);
        // The top bit of byte 11 sets freshbit, e.g. 0xC5 gives 1 and 0x45 gives 0.
        byte fb = (byte)(result[11] & (byte)0b10000000);

        if(fb == (byte)0b10000000) {
            data.put("freshbit", 1);
        }else{
            data.put("freshbit", 0);
        }

        // The low seven bits give battery in 0 to 127; for 0xC5 that is 0x45, or 69.
        int battery = (result[11] & 0b01111111);

        data.put("battery", battery);
        return data;
    }


}
