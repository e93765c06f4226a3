/*
 * Registers the one plugin the app uses with the engine passed in; each call adds a new plugin
 * instance.
 */
package io.flutter.plugins;

import app.dalrora.DalroRaPlugin;

import engine.Engine;

/** The app's plugins, which the FlutterActivity registers with its engine when it configures it. */
public final class GeneratedPluginRegistrant {
    public static void registerWith(Engine flutterEngine) {
        flutterEngine.addPlugin(new DalroRaPlugin());
    }
}
