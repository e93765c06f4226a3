package engine;

import android.app.Activity;
import android.content.Intent;

import binding.ActivityAware;

import channel.NewIntentListener;

import executor.MessageExecutor;

import java.util.ArrayList;
import java.util.List;

import plugin.FlutterPlugin;
import plugin.PluginBinding;

/**
 * Stand-in for Flutter's FlutterEngine, made by the activity and attached to it: its executor,
 * whose messenger carries the channels, and the plugins registered with it.
 */
public class Engine {
    public final MessageExecutor executor = new MessageExecutor();
    private final PluginBinding pluginBinding;
    private final EngineActivityBinding activityBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public Engine(Activity activity) {
        pluginBinding = new PluginBinding(activity.getApplicationContext(), executor.messenger);
        activityBinding = new EngineActivityBinding(activity);
    }

    /** Attaches the plugin to the engine and, when it wants one, to the activity. */
    public void addPlugin(FlutterPlugin plugin) {
        // A plugin whose class is already registered is attached again here; Flutter's engine logs
        // a warning and skips it instead.
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void onNewIntent(Intent intent) {
        for (NewIntentListener listener : new ArrayList<>(activityBinding.newIntentListeners)) {
            listener.onNewIntent(intent);
        }
    }

    /** The activity goes, and the engine with it: each plugin is detached from both. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
