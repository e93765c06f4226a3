package display;

import android.os.IBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the foldable-display device behind window layouts: it reports the display features
 * (a hinge, a fold) of each window, none unless set, to that window's listener now and on change.
 */
public class DisplayFeatureSource {
    private final Map<IBinder, List<Object>> features = new HashMap<>();
    private final Map<IBinder, Consumer<List<Object>>> listeners = new HashMap<>();

    public synchronized void setFeatures(IBinder window, List<Object> displayFeatures) {
        features.put(window, displayFeatures);
        Consumer<List<Object>> listener = listeners.get(window);
        if (listener != null) {
            listener.accept(displayFeatures);
        }
    }

    public synchronized void listen(IBinder window, Consumer<List<Object>> listener) {
        listeners.put(window, listener);
        listener.accept(features.getOrDefault(window, Collections.emptyList()));
    }

    public synchronized void stopListening(IBinder window) {
        listeners.remove(window);
    }
}
