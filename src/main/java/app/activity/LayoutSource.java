package app.activity;

/** The type of ActivityTracker's delegate, the source of window layouts: a WindowTracker. */
public interface LayoutSource {
}
