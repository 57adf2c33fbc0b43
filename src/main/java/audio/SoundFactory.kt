package audio

/**
 * Makes the sound objects a scene part needs from the sound manager.
 */
object SoundFactory {
    @JvmStatic
    fun createPool(manager: Metrics): SpriteRenderer = SpriteRenderer(manager)
}
