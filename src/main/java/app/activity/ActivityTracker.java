/*
 * Tracks layout callbacks per activity and passes those activities to a window tracker. A
 * non-Activity context, or a tracker built without a delegate, gets an empty LayoutInfo right
 * away. The first registration for an activity attaches its window to the tracker, either at once
 * by window token or once the decor view is attached. Later registrations for the same activity
 * replay the last known info. Unregistering removes entries by callback identity and detaches an
 * activity once no entry refers to it.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.util.Consumer;

import backend.LayoutBackend;

import callback.CallbackAdapter;

import kotlin.collections.EmptyList;

import concurrent.CallbackExecutor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import layout.LayoutInfo;

public final class ActivityTracker implements LayoutBackend {

    /**
     * Static, so every instance shares one lock; register and unregister hold it while they read
     * and change entries.
     */
    public static final ReentrantLock lock = new ReentrantLock();
    public static volatile ActivityTracker instance;
    public final LayoutSource delegate;
    /**
     * Holds one CallbackEntry per registration, so one activity may appear in several entries,
     * each with its own callback and lastInfo; copy-on-write iterators walk a snapshot, so a loop
     * never sees changes made during it.
     */
    public final CopyOnWriteArrayList entries;

    /**
     * A null tracker leaves delegate null; registration then answers with empty layout info and
     * unregistration returns without doing anything.
     */
    public ActivityTracker(WindowTracker windowInfoTracker) {
        this.delegate = windowInfoTracker;
        this.entries = new CopyOnWriteArrayList();
        if (windowInfoTracker != null) {
            windowInfoTracker.setCallback(new CallbackAdapter(14, this));
        }
    }

    /**
     * Example: an application Context is not an Activity, so the locked block is skipped and the
     * consumer receives a LayoutInfo of an empty list at the end.
     */
    @Override
    public final void registerLayoutCallback(Context context, CallbackExecutor executor, Consumer consumer) {
        Activity activity;
        EmptyList emptyList = EmptyList.INSTANCE;
        boolean isActivity = context instanceof Activity;
        if (isActivity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }
        if (activity != null) {
            lock.lock();
            try {
                LayoutSource source = this.delegate;
                if (source == null) {
                    consumer.accept(new LayoutInfo(emptyList));
                    lock.unlock();
                } else {
                    boolean alreadyRegistered = false;
                    // Set when an entry for this activity already exists. The check runs
                    // before the new entry is added, so the new entry never matches itself.
                    if (this.entries == null || !this.entries.isEmpty()) {
                        Iterator it = this.entries.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            if (((CallbackEntry) it.next()).activity.equals(activity)) {
                                alreadyRegistered = true;
                                break;
                            }
                        }
                    }
                    // The new entry is added in both branches, so it can serve as the source of
                    // replays for later registrations.
                    CallbackEntry entry = new CallbackEntry(activity, executor, consumer);
                    this.entries.add(entry);
                    if (alreadyRegistered) {
                        // Replay the layout info already known for this activity.
                        Iterator it2 = this.entries.iterator();
                        Object found;
                        while (true) {
                            if (!it2.hasNext()) {
                                found = null;
                                break;
                            } else {
                                // The search stops at the first match in list order, and the new
                                // entry sits at the end, so an older entry is found: with entries
                                // [A1], registering A again gives [A1, A2] and A2 receives A1's
                                // lastInfo.
                                found = it2.next();
                                if (activity.equals(((CallbackEntry) found).activity)) {
                                    break;
                                }
                            }
                        }
                        CallbackEntry existing = (CallbackEntry) found;
                        LayoutInfo lastInfo = null;
                        if (existing != null) {
                            lastInfo = existing.lastInfo;
                        }
                        // If no layout info has arrived for the activity yet, nothing is sent now.
                        if (lastInfo != null) {
                            entry.lastInfo = lastInfo;
                            entry.callback.accept(lastInfo);
                        }
                    } else {
                        // First registration for this activity, so the tracker must be told about
                        // its window.
                        WindowTracker tracker = (WindowTracker) source;
                        IBinder token = null;
                        Window window = activity.getWindow();
                        if (window != null) {
                            WindowManager.LayoutParams attributes = window.getAttributes();
                            if (attributes != null) {
                                token = attributes.token;
                            }
                        }
                        // The token comes from the window's layout params and stays null until the
                        // window is attached.
                        if (token != null) {
                            tracker.attachWindow(token, activity);
                        } else {
                            // The window has no token yet; wait until the decor view is attached.
                            DecorAttachListener listener = new DecorAttachListener(tracker, activity);
                            activity.getWindow().getDecorView().addOnAttachStateChangeListener(listener);
                        }
                    }
                    lock.unlock();
                }
            } catch (Throwable th) {
                lock.unlock();
                throw th;
            }
        }
        if (activity == null) {
            consumer.accept(new LayoutInfo(emptyList));
        }
    }

    /**
     * Callbacks are matched by reference (==), not equals. Example: entries [A/c1, A/c2, B/c1],
     * unregister c1 removes A/c1 and B/c1; A still has c2, so only B is detached.
     */
    @Override
    public final void unregisterLayoutCallback(Consumer consumer) {
        lock.lock();
        try {
            if (this.delegate == null) {
                return;
            }
            // Matches are collected first and removed in one removeAll call.
            ArrayList arrayList = new ArrayList();
            for (CallbackEntry entry : (CopyOnWriteArrayList<CallbackEntry>) this.entries) {
                if (entry.callback == consumer) {
                    arrayList.add(entry);
                }
            }
            this.entries.removeAll(arrayList);
            int size = arrayList.size();
            int i = 0;
            removed:
            while (i < size) {
                Activity activity = ((CallbackEntry) arrayList.get(i)).activity;
                i++;
                // Keep the activity registered while other callbacks still use it.
                if (this.entries == null || !this.entries.isEmpty()) {
                    for (CallbackEntry remaining : (CopyOnWriteArrayList<CallbackEntry>) this.entries) {
                        if (remaining.activity.equals(activity)) {
                            continue removed;
                        }
                    }
                }
                // Reached only when no remaining entry refers to the activity.
                LayoutSource source = this.delegate;
                if (source != null) {
                    ((WindowTracker) source).detachActivity(activity);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
