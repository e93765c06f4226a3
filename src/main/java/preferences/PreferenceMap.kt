/*
 * Wraps a mutable map of preference entries together with a boolean flag held in an AtomicBoolean,
 * so the flag can be changed through State after construction while entries are read and written
 * straight on the wrapped map.
 */
package preferences

import java.util.concurrent.atomic.AtomicBoolean

/** A block of preferences: its entries, and a flag that an edit sets on the block it hands back. */
class PreferenceMap(private val entries: MutableMap<String, Any?>, flag: Boolean) {
    val state = State(AtomicBoolean(flag))

    class State(val flag: AtomicBoolean)

    /**
     * Returns the wrapped map itself, so later set calls show through a map obtained earlier.
     */
    fun toMap(): Map<String, Any?> = entries

    operator fun set(key: String, value: Any?) {
        entries[key] = value
    }
}
