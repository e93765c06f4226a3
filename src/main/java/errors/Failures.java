/*
 * Ends a call by throwing IllegalStateException carrying the message given.
 */
package errors;

/** Failures that end a call. */
public final class Failures {
    private Failures() { }

    /** Always throws, with the message given. */
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
