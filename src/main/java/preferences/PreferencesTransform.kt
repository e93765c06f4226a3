package preferences

import java.util.LinkedHashMap

internal class PreferencesTransform(
    private val mode: Int,
    private val block: suspend (PreferenceMap) -> Any?
) : suspend (PreferenceMap) -> PreferenceMap {
    override suspend fun invoke(current: PreferenceMap): PreferenceMap {
        if (mode != 0) {
            // Run the block on a copy of the current entries and hand back the copy.
            val map = LinkedHashMap(current.toMap())
            val copy = PreferenceMap(map, false)
            // The block's return value is ignored here; only its changes to the copy are returned.
            block(copy)
            return copy
        } else {
            // A block returning anything but a PreferenceMap throws ClassCastException.
            val transformed = block(current) as PreferenceMap
            // Set the result's flag once the block has produced it.
            transformed.state.flag.set(true)
            return transformed
        }
    }
}
