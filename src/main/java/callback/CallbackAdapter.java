/*
 * Receives each new layout from WindowTracker and fans it out: for id 14 it walks
 * ActivityTracker's entries, and every entry of that activity gets the layout stored in lastInfo
 * and its callback queued on its own executor.
 */
package callback;

import android.app.Activity;

import app.activity.ActivityTracker;
import app.activity.CallbackEntry;

import layout.LayoutInfo;

/** What a WindowTracker calls with an activity's new layout: 14 hands it to ActivityTracker's entries. */
public final class CallbackAdapter {
    private final int id;
    private final Object target;

    public CallbackAdapter(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    public void accept(Activity activity, LayoutInfo info) {
        switch (id) {
            case 14:
                for (Object item : ((ActivityTracker) target).entries) {
                    CallbackEntry entry = (CallbackEntry) item;
                    // Several callbacks can be registered for one activity, and each matching
                    // entry gets the same LayoutInfo.
                    if (entry.activity.equals(activity)) {
                        // lastInfo is written at once on the reporting thread, while the callback
                        // runs whenever its executor gets to it.
                        entry.lastInfo = info;
                        entry.executor.execute(() -> entry.callback.accept(info));
                    }
                }
                return;
            default:
                // Any other id has no target type and fails on the first report.
                throw new IllegalArgumentException("No layout callback " + id);
        }
    }
}
