package channel;

import java.util.Map;

/** Stand-in for Flutter's MethodCall: a method name and its arguments, as objects. */
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when there are no arguments or no such key. */
    public Object argument(String key) {
        // Unlike Flutter's MethodCall, JSONObject arguments throw ClassCastException here instead
        // of being read.
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}
