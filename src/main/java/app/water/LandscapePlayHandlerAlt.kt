package app.water

/**
 * Forwards landscape play changes to [WaterLayer.onLandscapePlayChange].
 */
internal class LandscapePlayHandlerAlt(private val receiver: WaterLayer) : (Any?) -> Unit {
    /**
     * Same forwarding as LandscapePlayHandler, kept as a separate listener instance.
     */
    override fun invoke(value: Any?) {
        receiver.onLandscapePlayChange(value)
    }
}
