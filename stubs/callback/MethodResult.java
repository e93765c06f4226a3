package callback;

/** Stand-in for Flutter's MethodChannel.Result as the order-launcher plugin calls it. */
public interface MethodResult {
    void success(Object result);

    void notImplemented();
}
