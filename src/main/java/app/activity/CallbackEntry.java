/*
 * Holds one registered layout callback with the activity it watches and the executor that must run
 * it; CallbackAdapter matches entries by activity, records the newest layout in lastInfo and
 * queues the callback on the executor.
 */
package app.activity;

import android.app.Activity;

import androidx.core.util.Consumer;

import concurrent.CallbackExecutor;

import layout.LayoutInfo;

/** One registered layout callback: its activity, its executor and the last layout it was given. */
public final class CallbackEntry {
    public final Activity activity;
    public final CallbackExecutor executor;
    public final Consumer callback;
    /**
     * Stays null until a layout for this activity arrives; CallbackAdapter writes it on the
     * reporting thread before the callback itself runs.
     */
    public LayoutInfo lastInfo;

    public CallbackEntry(Activity activity, CallbackExecutor executor, Consumer callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }
}
