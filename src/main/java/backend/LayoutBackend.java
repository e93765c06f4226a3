/*
 * Registers and unregisters window-layout callbacks, each with the executor its calls run on.
 */
package backend;

import android.content.Context;

import androidx.core.util.Consumer;

import concurrent.CallbackExecutor;

/** Where window-layout callbacks are registered, each with the executor that runs it. */
public interface LayoutBackend {
    void registerLayoutCallback(Context context, CallbackExecutor executor, Consumer consumer);

    /**
     * Takes only the consumer, so the instance passed at registration is what identifies the
     * callback.
     */
    void unregisterLayoutCallback(Consumer consumer);
}
