package backend;

import android.content.Context;

import concurrent.CallbackExecutor;

import io.flutter.embedding.android.s_2;

/** Where window-layout callbacks are registered, each with the executor that runs it. */
public interface LayoutBackend {
    void registerLayoutCallback(Context context, CallbackExecutor executor, s_2 consumer);

    void unregisterLayoutCallback(s_2 consumer);
}
