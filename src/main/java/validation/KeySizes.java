/*
 * Checks key lengths before a cipher gets them; a wrong length throws IllegalArgumentException.
 */
package validation;

/** Key sizes that the ciphers take. */
public final class KeySizes {
    private KeySizes() { }

    /** Only 16-byte and 32-byte AES keys pass. */
    public static void validateAesKeySize(int sizeInBytes) {
        // Only 16 and 32 pass: 24 throws like any other size, and so does 20 in AesGcmKeyTest.
        if (sizeInBytes != 16 && sizeInBytes != 32) {
            throw new IllegalArgumentException("invalid key size " + sizeInBytes
                    + "; only 16-byte and 32-byte AES keys are supported");
        }
    }
}
