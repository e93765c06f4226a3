/*
 * Tests PreferencesTransform's two modes by calling invoke directly with a PreferenceMap and a
 * continuation that is never resumed, since neither block suspends. In mode 1 the block edits a
 * copy: invoke returns that copy even though the block returns null, and the input map is left
 * unchanged. In mode 0 invoke returns the very map the block returns, and its state's flag reads
 * true.
 */
package preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class PreferencesTransformTest {
    /** The block never suspends, so the edit returns its result at once. */
    private static final Continuation<Object> NOW = new Continuation<Object>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        // Left empty: blocks that return without suspending never resume the continuation, and
        // their result comes back as invoke's return value.
        @Override
        public void resumeWith(Object result) {
        }
    };

    /**
     * Map.of gives an immutable map, so its entries are copied into a HashMap before being handed
     * to PreferenceMap.
     */
    private final PreferenceMap current = new PreferenceMap(new HashMap<>(Map.of("theme", "dark")), false);

    @Test
    public void modeOneEditsACopy() {
        PreferenceMap edited = (PreferenceMap) new PreferencesTransform(1, (map, continuation) -> {
            ((PreferenceMap) map).set("theme", "light");
            // Returning null still yields the edited map, so mode 1's result is the copy it passed
            // to the block, not the block's return value.
            return null;
        }).invoke(current, NOW);
        assertNotSame(current, edited);
        assertEquals(Map.of("theme", "light"), edited.toMap());
        assertEquals(Map.of("theme", "dark"), current.toMap());
    }

    @Test
    public void modeZeroTakesTheBlocksMapAndSetsItsFlag() {
        // The block returns its argument, and the result is current itself, so mode 0 hands the
        // block the input map uncopied.
        PreferenceMap result = (PreferenceMap) new PreferencesTransform(0, (map, continuation) -> map).invoke(current, NOW);
        assertSame(current, result);
        assertTrue(result.getState().getFlag().get());
    }
}
