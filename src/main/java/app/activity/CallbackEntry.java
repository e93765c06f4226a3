package app.activity;

import android.app.Activity;

import concurrent.CallbackExecutor;

import io.flutter.embedding.android.s_2;

import layout.LayoutInfo;

/** One registered layout callback: its activity, its executor and the last layout it was given. */
public final class CallbackEntry {
    public final Activity activity;
    public final CallbackExecutor executor;
    public final s_2 callback;
    public LayoutInfo lastInfo;

    public CallbackEntry(Activity activity, CallbackExecutor executor, s_2 callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }
}
