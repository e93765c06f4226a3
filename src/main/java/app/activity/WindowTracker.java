/*
 * Keeps, per activity, the window token it listens on, subscribes to the display-feature source
 * for that token and wraps each feature list in a new LayoutInfo for the callback; detaching stops
 * that subscription. Both mutators are synchronized on the tracker, so they never interleave on
 * the map.
 */
package app.activity;

import android.app.Activity;
import android.os.IBinder;

import callback.CallbackAdapter;

import display.DisplayFeatureSource;

import java.util.HashMap;
import java.util.Map;

import layout.LayoutInfo;

/** Tracks the windows of the activities handed to it and reports each window's layout to the callback. */
public final class WindowTracker implements LayoutSource {
    private final DisplayFeatureSource device;
    private final Map<Activity, IBinder> windows = new HashMap<>();
    /**
     * Set after construction; the listener lambda reads this field each time features arrive, so
     * it has to be set before any attached window reports.
     */
    private CallbackAdapter callback;

    public WindowTracker(DisplayFeatureSource device) {
        this.device = device;
    }

    public void setCallback(CallbackAdapter callback) {
        this.callback = callback;
    }

    public synchronized void attachWindow(IBinder token, Activity activity) {
        windows.put(activity, token);
        device.listen(token, features -> callback.accept(activity, new LayoutInfo(features)));
    }

    public synchronized void detachActivity(Activity activity) {
        // A null token means the activity was never attached or was already detached; then nothing
        // is stopped, so a second detach does nothing.
        IBinder token = windows.remove(activity);
        if (token != null) {
            device.stopListening(token);
        }
    }
}
