package platform;

/** What is known of the platform that the code runs on. */
public final class PlatformInfo {
    public static int state;

    private PlatformInfo() { }
}
