package plugin;

/** Stand-in for Flutter's FlutterPlugin: a plugin that the engine attaches and detaches. */
public interface FlutterPlugin {
    void onAttachedToEngine(PluginBinding binding);

    void onDetachedFromEngine(PluginBinding binding);
}
