package layout

/** The layout of a window: its display features, such as a hinge or a fold. */
data class LayoutInfo(val displayFeatures: List<Any?>)
