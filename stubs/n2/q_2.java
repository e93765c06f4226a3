package n2;

/**
 * Stand-in for Flutter's MethodChannel.Result under its shrunk name, as SepSmartPosBridge calls
 * it: b is the error reply, c the success reply.
 */
public interface q_2 {
    void b(String code, String message, Object details);

    void c(Object result);
}
