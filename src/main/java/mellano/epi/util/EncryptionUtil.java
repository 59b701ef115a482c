package mellano.epi.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the values of type Password in the application configuration.
 * <p/>
 * A value is the base 64 text (java.util.Base64) of the AES/ECB/PKCS5Padding
 * encryption of the UTF-8 password. The AES key is the first 16 bytes of the
 * SHA-256 digest of the UTF-8 seed held under the key encryptionSeed of this
 * package's Localization bundle.
 */
public class EncryptionUtil
{
  private static final String transformationCN = "AES/ECB/PKCS5Padding";

  /**
   * @throws EncryptionException if the seed is missing, the cipher can't be set
   *         up or the value does not decrypt.
   */
  public static String decrypt(String encrypted)
  {
    Cipher cipher;
    try {
      cipher = Cipher.getInstance(transformationCN);
      cipher.init(Cipher.DECRYPT_MODE, makeKey());
    } catch (EncryptionException e) {
      throw e;
    } catch (Exception e) {
      throw new EncryptionException(Msg.def.get(Msg.expEncryptInitCN), e);
    }
    try {
      byte[] plain = cipher.doFinal(java.util.Base64.getDecoder().decode(encrypted.trim()));
      return new String(plain, "UTF-8");
    } catch (Exception e) {
      throw new EncryptionException(Msg.def.get(Msg.expDecryptFailedCN), e);
    }
  }

  private static SecretKeySpec makeKey() throws Exception
  {
    String seed = Msg.def.get(Msg.encryptionSeedCN);
    if (seed == null || seed.length() == 0) {
      throw new EncryptionException(Msg.def.get(Msg.expInvalidSeedCN));
    }
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
    return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
  }

  private EncryptionUtil() {}
}
