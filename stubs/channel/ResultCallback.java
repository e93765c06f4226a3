package channel;

import callback.MethodResult;

import n2.q_2;

/**
 * Stand-in for Flutter's MethodChannel.Result: the reply to one call. It is also the Result under
 * its shrunk name q_2, whose b and c are error and success.
 */
public interface ResultCallback extends MethodResult, q_2 {
    void error(String code, String message, Object details);

    @Override
    default void b(String code, String message, Object details) {
        error(code, message, details);
    }

    @Override
    default void c(Object result) {
        success(result);
    }
}
