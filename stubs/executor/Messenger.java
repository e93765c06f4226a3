package executor;

import channel.MethodCall;
import channel.MethodCallHandler;
import channel.ResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's BinaryMessenger, without a codec: calls travel as objects. It carries a
 * call from Dart on a channel name to the handler set for it, and the app's calls to the Dart side.
 */
public class Messenger {
    /** The Dart side, as far as it hears the calls that the app makes. */
    public interface DartSide {
        void onCall(String channel, MethodCall call, ResultCallback callback);
    }

    private final Map<String, MethodCallHandler> handlers = new HashMap<>();
    public DartSide dart;

    public void setHandler(String channel, MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A call from Dart; a channel that nothing handles answers notImplemented. */
    public void send(String channel, MethodCall call, ResultCallback reply) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    /** A call from the app to Dart; dropped while no Dart side listens. */
    public void invoke(String channel, MethodCall call, ResultCallback callback) {
        // With no Dart side the callback is never answered; Flutter's channel answers
        // notImplemented when Dart handles nothing.
        if (dart != null) {
            dart.onCall(channel, call, callback);
        }
    }
}
