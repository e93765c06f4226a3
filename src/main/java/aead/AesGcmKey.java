/*
 * Wraps raw AES key bytes in a SecretKeySpec and picks a cipher parameter spec that fits the
 * running platform. The constructor checks FIPS compatibility before it validates the key length,
 * so a finished instance always holds a key that passed both checks.
 */
package aead;

import android.os.Build;

import com.google.crypto.tink.config.internal.TinkFipsUtil;

import errors.Failures;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Objects;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import validation.KeySizes;

public final class AesGcmKey {
    public static final CipherHolder cipherHolder = new CipherHolder(0);
    public final SecretKeySpec key;
    public final boolean ready;

    public AesGcmKey(byte[] keyBytes) {
        if (!TinkFipsUtil.AlgorithmFipsCompatibility.ALGORITHM_REQUIRES_BORINGCRYPTO.isCompatible()) {
            Failures.fail("Can not use AES-GCM in FIPS-mode, as BoringCrypto module is not available.");
            throw null;
        }
        KeySizes.validateAesKeySize(keyBytes.length);
        this.key = new SecretKeySpec(keyBytes, "AES");
        // Only reached after both checks, so ready is true on every constructed instance.
        this.ready = true;
    }

    public static AlgorithmParameterSpec getParameterSpec(byte[] iv) {
        int length = iv.length;
        Integer sdkInt;
        // If java.vendor is not exactly this string, sdkInt stays null, the version check is
        // skipped and a GCM spec is returned.
        if (!Objects.equals(System.getProperty("java.vendor"), "The Android Project")) {
            sdkInt = null;
        } else {
            sdkInt = Build.VERSION.SDK_INT;
        }
        // Android API 19 and older get an IvParameterSpec instead of a GCM spec.
        if (sdkInt != null && sdkInt.intValue() <= Build.VERSION_CODES.KITKAT) {
            return new IvParameterSpec(iv, 0, length);
        }
        // The tag is 128 bits and the whole iv is used, e.g. a 12-byte iv gives offset 0, length
        // 12.
        return new GCMParameterSpec(128, iv, 0, length);
    }
}
