/*
 * Gives each thread its own Cipher, built on that thread's first get from the id fixed at
 * construction; id 0 is the only one known, and a provider failure surfaces as
 * IllegalStateException.
 */
package aead;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/** Gives each thread a cipher of its own: 0 is AES/GCM/NoPadding. */
public final class CipherHolder extends ThreadLocal<Cipher> {
    private final int id;

    public CipherHolder(int id) {
        this.id = id;
    }

    @Override
    protected Cipher initialValue() {
        // An unknown id fails on each thread's first get, not when the holder is constructed.
        switch (id) {
            case 0:
                try {
                    return Cipher.getInstance("AES/GCM/NoPadding");
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            default:
                throw new IllegalArgumentException("No cipher " + id);
        }
    }
}
