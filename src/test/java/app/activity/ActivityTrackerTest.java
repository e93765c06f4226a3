/*
 * Drives ActivityTracker with a real WindowTracker under Robolectric and a DisplayFeatureSource
 * whose features are set per window token. Callbacks run on an executor that only queues, so each
 * test decides with runQueued when delivery happens. The tests cover first delivery, replay to a
 * later callback, contexts that are no activity, windows without a token yet, detaching after the
 * last callback and unregistering while the tracker's lock is held.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.IBinder;

import androidx.core.util.Consumer;

import concurrent.CallbackExecutor;

import display.DisplayFeatureSource;

import java.util.ArrayList;
import java.util.List;

import layout.LayoutInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {
    private final DisplayFeatureSource device = new DisplayFeatureSource();
    private final ActivityTracker tracker = new ActivityTracker(new WindowTracker(device));
    private final List<Runnable> queued = new ArrayList<>();
    private final CallbackExecutor executor = queued::add;

    /** A consumer that keeps what it is given. */
    private static final class Layouts extends ArrayList<LayoutInfo> implements Consumer<LayoutInfo> {
        @Override
        public void accept(LayoutInfo value) {
            add(value);
        }
    }

    private void runQueued() {
        // Runs a copy of the queue so a task that queues another does not disturb the iteration.
        new ArrayList<>(queued).forEach(Runnable::run);
        queued.clear();
    }

    private static IBinder token(Activity activity) {
        return activity.getWindow().getAttributes().token;
    }

    @Test
    public void layoutArrivesOnTheCallbacksExecutorAndIsReplayedToASecond() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> hinge = List.of("hinge");
        // Features are set before registering, so the first layout has to come from what the
        // source already holds for this window's token.
        device.setFeatures(token(activity), hinge);
        Layouts first = new Layouts();
        tracker.registerLayoutCallback(activity, executor, first);
        // Nothing arrives during registration itself; the first layout waits on the executor.
        assertTrue(first.isEmpty());
        runQueued();
        assertEquals(List.of(new LayoutInfo(hinge)), first);

        Layouts second = new Layouts();
        tracker.registerLayoutCallback(activity, executor, second);
        // The second callback gets the stored layout during registration, without going through
        // the executor, which is why the queue stays empty.
        assertEquals(List.of(new LayoutInfo(hinge)), second);
        assertTrue(queued.isEmpty());
    }

    @Test
    public void contextThatIsNoActivityGetsEmptyLayoutAtOnce() {
        Layouts layouts = new Layouts();
        tracker.registerLayoutCallback(RuntimeEnvironment.getApplication(), executor, layouts);
        // A context that is no activity gets an empty layout during registration, with nothing run
        // from the queue.
        assertEquals(List.of(new LayoutInfo(List.of())), layouts);
    }

    @Test
    public void windowWithoutTokenAttachesWhenItsDecorViewIsAttached() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // Only created, the window has no token yet, so registration cannot attach it.
        assertNull(token(controller.get()));
        Layouts layouts = new Layouts();
        tracker.registerLayoutCallback(controller.get(), executor, layouts);
        // Making the activity visible attaches its decor view, which lets DecorAttachListener
        // attach the window; it then reports no features.
        controller.start().resume().visible();
        runQueued();
        assertEquals(List.of(new LayoutInfo(List.of())), layouts);
    }

    @Test
    public void lastCallbackOfAnActivityDetachesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Layouts first = new Layouts();
        Layouts second = new Layouts();
        tracker.registerLayoutCallback(activity, executor, first);
        tracker.registerLayoutCallback(activity, executor, second);
        runQueued();

        // With one callback of the activity left, the window stays attached and the new fold still
        // reaches the second.
        tracker.unregisterLayoutCallback(first);
        device.setFeatures(token(activity), List.of("fold"));
        runQueued();
        assertEquals(new LayoutInfo(List.of("fold")), second.get(second.size() - 1));

        tracker.unregisterLayoutCallback(second);
        int seen = second.size();
        // After the last callback is gone the window is detached, so a later change adds nothing
        // to the second list.
        device.setFeatures(token(activity), List.of("hinge"));
        runQueued();
        assertEquals(seen, second.size());
    }

    @Test
    public void unregisteringWaitsForARegistrationInProgress() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Layouts layouts = new Layouts();
        tracker.registerLayoutCallback(activity, executor, layouts);
        runQueued();

        // Taking ActivityTracker's static lock on the test thread makes the unregistering thread
        // wait as it would behind a registration.
        ActivityTracker.lock.lock();
        Thread unregistering = new Thread(() -> tracker.unregisterLayoutCallback(layouts));
        try {
            unregistering.start();
            // Still alive after 300 ms is taken to mean the thread is blocked on the lock.
            unregistering.join(300);
            assertTrue(unregistering.isAlive());
        } finally {
            ActivityTracker.lock.unlock();
        }
        // Once the lock is released the unregistration completes, and its effect is checked: a new
        // layout no longer reaches the callback.
        unregistering.join();
        int seen = layouts.size();
        device.setFeatures(token(activity), List.of("hinge"));
        runQueued();
        assertEquals(seen, layouts.size());
    }
}
