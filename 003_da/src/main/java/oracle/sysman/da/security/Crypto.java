package oracle.sysman.da.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto - the AES (CBC) cipher that keeps the DA wallet password.<br>
 * Keys come from PBKDF2WithHmacSHA1; byte arrays are kept in the properties as Base64.
 */
public class Crypto {

  private static final String KDF = "PBKDF2WithHmacSHA1";
  private static final String CIPHER = "AES/CBC/PKCS5Padding";
  private static final int KEY_BITS = 128;
  private static final int ITERATIONS = 1000;

  private SecretKeySpec key = null;
  private byte[] iv = null;

  /**
   * Sets the key of this cipher.
   * @param keyOrSeed with generate: the seed from which a new random key is derived
   *                  (PBKDF2 over the seed and a random salt); without: the key bytes
   * @return the key bytes
   */
  public byte[] init(byte[] keyOrSeed, boolean generate) throws GeneralSecurityException {
    byte[] keyBytes;
    if (generate) {
      byte[] salt = new byte[16];
      new SecureRandom().nextBytes(salt);
      keyBytes = derive(new String(keyOrSeed, java.nio.charset.StandardCharsets.UTF_8).toCharArray(), salt);
    } else {
      keyBytes = keyOrSeed.clone();
    }
    key = new SecretKeySpec(keyBytes, "AES");
    if (iv == null) {
      iv = new byte[16];
      new SecureRandom().nextBytes(iv);
    }
    return keyBytes;
  }

  public byte[] encrypt(byte[] clear) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance(CIPHER);
    c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
    return c.doFinal(clear);
  }

  public byte[] decrypt(byte[] encrypted) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance(CIPHER);
    c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
    return c.doFinal(encrypted);
  }

  public byte[] getIV() {
    return iv;
  }

  public void setIV(byte[] iv) {
    this.iv = iv;
  }

  /** Base64 text back to bytes */
  public byte[] decode(String text) {
    return Base64.getDecoder().decode(text.trim());
  }

  /** bytes as Base64 text */
  public static String encode(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * The AES key derived from a secret text alone (the same text gives the same key).
   */
  public static SecretKey getSecret(String salt) throws GeneralSecurityException {
    byte[] s = salt.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    return new SecretKeySpec(derive(salt.toCharArray(), s), "AES");
  }

  private static byte[] derive(char[] password, byte[] salt) throws GeneralSecurityException {
    SecretKeyFactory f = SecretKeyFactory.getInstance(KDF);
    return f.generateSecret(new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS)).getEncoded();
  }
}
