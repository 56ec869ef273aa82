package solnora.apps.astute.lockvue.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class LockCrypto {
  private static String zeroIvHex = "00000000000000000000000000000000";
  private static byte[] zeroBlock = new byte[16];


  public static byte[] verifyAndDecrypt(byte[] offlineKey, byte[] encryptedPayload) {
    //get the last 4 bytes of the encrypted offlineID as hex
    String OfflineIDEncTag = toHex(Arrays.copyOfRange(encryptedPayload, encryptedPayload.length-4, encryptedPayload.length));
    // then take everything else excluding the last 4 bytes (the encrypted tag)
    byte[] OfflineIDEnc = Arrays.copyOf(encryptedPayload, encryptedPayload.length-4);
    // pad it with zeros to a full 16 byte block
    byte[] OfflineIDEncZeros = Arrays.copyOf(OfflineIDEnc, 16);

    try {
      // Encrypt OfflineIDEncZeros in ECB mode using the offlineKey
      byte[] OfflineEncrypt = encryptBlock(OfflineIDEncZeros, offlineKey);
      byte[] zeroedOfflineEncrypt = encryptBlock(OfflineIDEncZeros, zeroBlock);


      String offlineEncLast4 = toHex(Arrays.copyOfRange(OfflineEncrypt, OfflineEncrypt.length-4, OfflineEncrypt.length));
      String offlineEncZeroedString = toHex(Arrays.copyOfRange(zeroedOfflineEncrypt, zeroedOfflineEncrypt.length-4, zeroedOfflineEncrypt.length));
      // the tag must match either the keyed result or the all-zero-key result
      if (offlineEncLast4.equals(OfflineIDEncTag) || offlineEncZeroedString.equals(OfflineIDEncTag)) {
        // keep only the first 6 bytes of the encrypted block
        byte[] offlineEncryptOfflineID = Arrays.copyOfRange(OfflineEncrypt, 0, 6);
        toHex(offlineEncryptOfflineID);
        byte[] offlineEncryptZeros = encryptBlock(Arrays.copyOf(offlineEncryptOfflineID, 16), offlineKey);
        toHex(offlineEncryptZeros);
        // append the last 4 bytes of the second encryption as the new tag
        byte[] out = concat(offlineEncryptOfflineID, Arrays.copyOfRange(offlineEncryptZeros, offlineEncryptZeros.length - 4, offlineEncryptZeros.length));
        toHex(out);
        return out;
      }
      return null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static byte[] decrypt(byte[] offlineKey, byte[] encryptedPayload)
  {
  // create a 16 byte version of the payload, padding with 0s
    byte[] OfflineIDEncZeros = Arrays.copyOf(encryptedPayload, 16);

    try {
    // encrypt in AES-ECB and take the last 4 bytes
      byte[] OfflineEncrypt = encryptBlock(OfflineIDEncZeros, offlineKey);

      byte[] offlineEncLast4 = Arrays.copyOfRange(OfflineEncrypt, OfflineEncrypt.length-4, OfflineEncrypt.length);

      byte[] offlineEncryptOfflineID = Arrays.copyOfRange(OfflineEncrypt, 0, 2);
    // append those last 4 bytes to the payload as its tag
      byte[] newData = concat(encryptedPayload, offlineEncLast4);
      toHex(newData);
      return newData;
    }
    catch (Exception e) {
      return null;
    }
  }

  public static String toHex(byte[] bytes) {
    char[] hexArray = "0123456789ABCDEF".toCharArray();
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  private static byte[] encryptBlock(byte[] key, byte[] plain) {
    // encrypts a byte array using ECB
    AesCipher cipher = new AesCipher(plain);
    try {
      toHex(key);
      byte[] encrypted = cipher.encrypt(key);
      return encrypted;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }


  private static byte[] concat(byte[] arg1, byte[] arg2)
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
    try {
      outputStream.write( arg1 );
      outputStream.write( arg2 );
    } catch (IOException e) {
      byte[] b = new byte[10];
      return b;
    }
    return  outputStream.toByteArray( );
  }
  public static byte[] fromHex(String hex) {
    byte[] bytes = new byte[hex.length()/2];
    int i = 0;
    for (int j = 0; j < hex.length()+2; j = j + 2) {
      if (j == 0) continue;
      String oneByte = "" + hex.charAt(j - 2) + hex.charAt(j - 1);
      int num = Integer.parseInt(oneByte, 16);

      byte aByte = (byte) num;
      bytes[i] = aByte;
      ++i;
    }
    return bytes;
  }
}
