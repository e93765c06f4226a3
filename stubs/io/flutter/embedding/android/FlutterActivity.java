package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import engine.Engine;

/**
 * Stand-in for Flutter's FlutterActivity: on create it makes the engine and configures it, which
 * registers the app's plugins; new intents go to the plugins, and the engine goes with the activity.
 */
public class FlutterActivity extends Activity {
    public Engine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new Engine(this);
        configureFlutterEngine(engine);
    }

    /** Registers the plugins that the app lists in its GeneratedPluginRegistrant, found by name. */
    public void configureFlutterEngine(Engine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", Engine.class)
                    .invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            // Flutter's FlutterActivity only logs an error when the registrant cannot be found or
            // invoked; this stub throws instead.
            throw new IllegalStateException("Could not register the app's plugins", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        engine.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        engine.destroy();
        super.onDestroy();
    }
}
