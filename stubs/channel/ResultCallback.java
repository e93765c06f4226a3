package channel;

/** Stand-in for Flutter's MethodChannel.Result: the reply to one call. */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
