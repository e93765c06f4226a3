package engine;

import android.app.Activity;

import binding.ActivityPluginBinding;

import channel.NewIntentListener;

import java.util.HashSet;

/** Stand-in for the engine's activity binding in Flutter: the activity and its intent listeners. */
public class EngineActivityBinding implements ActivityPluginBinding {
    public final Activity activity;
    public final HashSet<NewIntentListener> newIntentListeners = new HashSet<>();

    public EngineActivityBinding(Activity activity) {
        this.activity = activity;
    }
}
