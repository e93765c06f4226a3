package binding;

/** Stand-in for Flutter's ActivityPluginBinding; the engine's EngineActivityBinding is the one. */
public interface ActivityPluginBinding {
}
