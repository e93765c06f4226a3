package androidx.datastore.preferences.protobuf;

/** FIPS compatibility of algorithms: kind 1 is not FIPS, kind 2 needs the BoringCrypto module. */
public final class e_2 {
    /** FIPS-only mode, which nothing in the app turns on. */
    private static final boolean FIPS_ONLY = false;

    private e_2() { }

    /**
     * Whether an algorithm of the given kind may run under the current FIPS setting. Under FIPS-only
     * mode neither kind runs: the BoringCrypto module is not on this runtime.
     */
    public static boolean e(int kind) {
        return !FIPS_ONLY;
    }
}
