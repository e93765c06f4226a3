package plugin;

import android.content.Context;

import executor.Messenger;

/** Stand-in for Flutter's FlutterPluginBinding: the application context and the messenger. */
public class PluginBinding {
    public final Context applicationContext;
    public final Messenger binaryMessenger;

    public PluginBinding(Context applicationContext, Messenger binaryMessenger) {
        this.applicationContext = applicationContext;
        this.binaryMessenger = binaryMessenger;
    }
}
