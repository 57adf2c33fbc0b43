package tiles

/**
 * A tile overlay to add to the map: the provider of its tiles, its drawing order, transparency
 * (0 opaque .. 1 invisible) and visibility.
 */
data class TileOverlayOptions(
    val tileProvider: TileProvider,
    val zIndex: Float = 0f,
    val transparency: Float = 0f,
    val visible: Boolean = true
)
