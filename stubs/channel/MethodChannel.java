package channel;

import executor.Messenger;

/** Stand-in for Flutter's MethodChannel: a named channel on the engine's messenger. */
public class MethodChannel {
    private final Messenger messenger;
    private final String name;

    public MethodChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** A call from the app to Dart. */
    public void invokeMethod(String method, Object arguments, ResultCallback callback) {
        messenger.invoke(name, new MethodCall(method, arguments), callback);
    }
}
