/*
 * Defers attaching an activity's window until its decor view is attached, then hands the window
 * token and the activity to WindowTracker.attachWindow and removes itself, so it fires once.
 */
package app.activity;

import android.app.Activity;
import android.view.View;

/** Attaches an activity's window to the tracker once its decor view is attached, then stops listening. */
public final class DecorAttachListener implements View.OnAttachStateChangeListener {
    private final WindowTracker tracker;
    private final Activity activity;

    public DecorAttachListener(WindowTracker tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // The token is read here rather than at construction because a window that is created but
        // not yet attached has a null token, as ActivityTrackerTest shows.
        tracker.attachWindow(activity.getWindow().getAttributes().token, activity);
        view.removeOnAttachStateChangeListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
