package channel;

import callback.MethodResult;

/** Stand-in for Flutter's MethodChannel.Result: the reply to one call. */
public interface ResultCallback extends MethodResult {
    void error(String code, String message, Object details);
}
