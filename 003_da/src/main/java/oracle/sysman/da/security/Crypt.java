package oracle.sysman.da.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypt - reads the wallet.key of a wallet of the older DA releases:
 * the Base64 text of the wallet password ciphered with AES (ECB), whose key is
 * the MD5 digest of the bytes a hex key string stands for.
 */
public class Crypt {

  /**
   * @param cipherText the Base64 wallet.key
   * @param hexKey the key as hex digits
   * @return the clear text
   * @throws IOException if the text can not be deciphered with that key
   */
  public String decrypt(String cipherText, String hexKey) throws IOException {
    if (cipherText == null || hexKey == null) {
      throw new IOException("No wallet.key to decrypt");
    }
    try {
      byte[] keyBytes = new byte[hexKey.length() / 2];
      for (int i = 0; i < keyBytes.length; i++) {
        keyBytes[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
      }
      byte[] aesKey = MessageDigest.getInstance("MD5").digest(keyBytes);
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
      return new String(c.doFinal(Base64.getDecoder().decode(cipherText.trim())), "UTF-8");
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot decrypt wallet.key: " + e.getMessage(), e);
    } catch (IllegalArgumentException e) {
      throw new IOException("Cannot decrypt wallet.key: " + e.getMessage(), e);
    }
  }
}
