package channel;

/** Stand-in for Flutter's MethodCallHandler: answers the calls that come in on a channel. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ResultCallback result);
}
