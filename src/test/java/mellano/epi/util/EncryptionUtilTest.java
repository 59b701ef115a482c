package mellano.epi.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncryptionUtilTest {

    /** Made as the README says: openssl enc -aes-128-ecb -K 82360147c73dc3b1799e44a8fe9224af | base64 */
    @Test
    public void decryptsAPasswordEncryptedWithTheSeedKey() {
        assertEquals("tiger", EncryptionUtil.decrypt("L8sNII9bosq+GF9LlRrg7Q=="));
    }

    @Test(expected = EncryptionException.class)
    public void aPlainValueIsNotDecrypted() {
        EncryptionUtil.decrypt("tiger");
    }
}
