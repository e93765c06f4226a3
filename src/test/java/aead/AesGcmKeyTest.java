/*
 * Checks AesGcmKey through its shared per-thread cipher: a 16-byte key encrypts and then decrypts
 * a message back to the same bytes, and a 20-byte key is refused at construction.
 */
package aead;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import org.junit.Test;

public class AesGcmKeyTest {
    @Test
    public void sixteenByteKeyEncryptsAndDecrypts() throws Exception {
        AesGcmKey key = new AesGcmKey(new byte[16]);
        byte[] iv = new byte[12];
        byte[] message = "order 42".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = AesGcmKey.cipherHolder.get();
        // The cipher comes from a ThreadLocal, so encryption and decryption here reuse one
        // instance and each needs its own init.
        cipher.init(Cipher.ENCRYPT_MODE, key.key, AesGcmKey.getParameterSpec(iv));
        byte[] sealed = cipher.doFinal(message);
        // Decryption takes the same IV as encryption, since GCM needs it to check the tag and
        // recover the message.
        cipher.init(Cipher.DECRYPT_MODE, key.key, AesGcmKey.getParameterSpec(iv));
        assertArrayEquals(message, cipher.doFinal(sealed));
    }

    @Test
    public void twentyByteKeyIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new AesGcmKey(new byte[20]));
    }
}
