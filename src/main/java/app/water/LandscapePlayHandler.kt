package app.water

/**
 * Forwards landscape play changes to [WaterLayer.onLandscapePlayChange].
 */
internal class LandscapePlayHandler(private val receiver: WaterLayer) : (Any?) -> Unit {
    /**
     * The value is passed through untyped; its meaning is left to WaterLayer.
     */
    override fun invoke(value: Any?) {
        receiver.onLandscapePlayChange(value)
    }
}
