package concurrent;

import java.util.concurrent.Executor;

/** The executor that a caller hands in to run its layout callback on. */
public interface CallbackExecutor extends Executor {
}
