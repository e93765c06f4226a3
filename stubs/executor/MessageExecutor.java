package executor;

/** Stand-in for Flutter's DartExecutor: holds the engine's messenger. */
public class MessageExecutor {
    public final Messenger messenger = new Messenger();
}
