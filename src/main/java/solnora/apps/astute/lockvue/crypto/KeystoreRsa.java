/*
 * Manages one 2048-bit RSA key pair in the Android keystore under a fixed alias. The constructor
 * creates the pair the first time it finds none. getPublicKeyXml exports the public half as an
 * RSAKeyValue XML string of Base64 modulus and exponent. decrypt uses the private half on Base64
 * RSA ciphertext. Failures are logged and returned as false or null rather than thrown.
 */
package solnora.apps.astute.lockvue.crypto;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class KeystoreRsa {

  private String logTag = "RSAOps";
  private String keyAlias = "com.astute.android.asymkeys";

  /**
   * A failure while generating the pair is only printed, so the object is still built and later
   * calls then return null.
   */
  public  KeystoreRsa(Context con) {
    Boolean hasKey = isKeyPresent(keyAlias);

    if (!hasKey) {
      try {
        createKeyPair(con);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Any keystore error is logged and reported as false, which makes the constructor try to
   * generate a new pair.
   */
  public boolean isKeyPresent(String keyAlias) {
      try {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks.containsAlias(keyAlias);
      } catch (Exception e) {
        Log.e(logTag, e.getMessage(), e);
      }
    return false;
  }

  public  void createKeyPair(Context context) throws NoSuchProviderException, NoSuchAlgorithmException,
                                                       InvalidAlgorithmParameterException {
    // Initialize an RSA key pair generator backed by the AndroidKeyStore.

    // start date
    Calendar start = new GregorianCalendar();
    // end date
    Calendar end = new GregorianCalendar();
    // The certificate is valid from now until one year later.
    end.add(Calendar.YEAR, 1);
    KeyPairGenerator kpg;
    AlgorithmParameterSpec spec;
    kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

    // Below API 23 the older KeyPairGeneratorSpec is required. From API 23 on, KeyGenParameterSpec
    // can also state purposes, paddings and block mode.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      spec = new KeyPairGeneratorSpec.Builder(context)
              .setAlias(keyAlias)

             /* Provide the authentication information and configure the keys to be stored in the keystore. */
              .setSubject(new X500Principal("CN=${mAlias}, O=Android Authority"))
              .setSerialNumber(BigInteger.ONE)
              .setStartDate(start.getTime())
              .setEndDate(end.getTime())
              .setKeySize(2048)
              .build();
    }
    else {
      // The key is allowed for encryption and decryption with OAEP or PKCS#1 padding in ECB mode,
      // and using it needs no user authentication.
      spec = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
         .setCertificateSubject(new X500Principal("CN=" + keyAlias))
         .setEncryptionPaddings(
         KeyProperties.ENCRYPTION_PADDING_RSA_OAEP, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
         .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
         .setBlockModes("ECB")
         .setUserAuthenticationRequired(false)
         .setCertificateNotBefore(start.getTime())
         .setCertificateNotAfter(end.getTime())
         .setKeySize(2048)
         .build();
    }

    kpg.initialize(spec);
    kpg.generateKeyPair();
  }

  /**
   * Returns the decrypted bytes, or null on any error, including an empty input where reading
   * bt[0] throws.
   */
  public byte[] decrypt(String encrypted) {
    try {
      // Load the AndroidKeyStore and fetch the private key of our alias.
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
      PrivateKey privateKey = keyEntry.getPrivateKey();
      // Decrypt
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

      cipher.init(Cipher.DECRYPT_MODE, privateKey);
      byte[] bt = Base64.decode(encrypted, Base64.NO_CLOSE);
      Log.e(logTag, "Decrypting bytes of size:"+ bt.length + ", first byte: " + bt[0]);
      byte[] decrypted;
      // A 2048-bit RSA block is 256 bytes, so a 257-byte input has its first byte dropped before
      // decryption. Any other length is passed to doFinal unchanged.
      if (bt.length == 257) {
        // drop the leading byte of a 257 byte input
        byte[] decryptableArr = Arrays.copyOfRange(bt, 1, bt.length);
        Log.e(logTag, "Length: "+decryptableArr.length);
        decrypted = cipher.doFinal(decryptableArr);
      } else {
        decrypted = cipher.doFinal(bt);
      }
      Log.e(logTag, "decrypted bytes: "+decrypted.length);
      return decrypted;
    } catch (Exception e) {
      e.printStackTrace();
      if (e instanceof KeyStoreException) {
        KeyStoreException kex = (KeyStoreException) e;
        Log.e(logTag, "Exception message: " + kex.getMessage());
      }
    }
    return null;
  }

  /**
   * Returns null if the alias has no certificate or reading the keystore fails.
   */
  public String getPublicKeyXml() {
    try {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      java.security.cert.Certificate cert = keyStore.getCertificate(keyAlias);
      RSAPublicKey publicKey = (RSAPublicKey) cert.getPublicKey();
      BigInteger pe = publicKey.getPublicExponent();
      String exponentString = com.google.android.gms.common.util.Base64Utils.encode(pe.toByteArray());
      BigInteger modulus = publicKey.getModulus();
      // BigInteger.toByteArray is two's-complement. A 2048-bit modulus has its top bit set, so it
      // gets an extra leading zero byte and encodes as 257 bytes.
      String modulusString = com.google.android.gms.common.util.Base64Utils.encode(modulus.toByteArray());
      String output = "<RSAKeyValue><Modulus>" + modulusString + "</Modulus><Exponent>" + exponentString + "</Exponent></RSAKeyValue>";
      Log.e(logTag, output);
      return output;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

}
