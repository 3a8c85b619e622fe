package zenvatia.util.password;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based key generation as defined by PKCS #5 v2 (PBKDF2 with HMAC-SHA1).
 */
public class PKCS5V2PBE {

  /**
   * Derives a DESede key from a password.
   *
   * @param    password     the password
   * @param    salt         the salt
   * @param    iterations   the iteration count
   * @param    keyBits      the key length in bits
   *
   * @return   a DESede secret key
   */
  public static SecretKey generateKey(char[] password, byte[] salt,
                                      int iterations, int keyBits)
      throws GeneralSecurityException {
    PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keyBits);
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        .generateSecret(spec).getEncoded();
    spec.clearPassword();
    return new SecretKeySpec(key, "DESede");
  }
}
