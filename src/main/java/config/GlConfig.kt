package config

/**
 * Switches of the GL surface's life cycle.
 */
object GlConfig {
    /**
     * Pause the GL thread only at the next frame start after the activity paused, so one more
     * frame is drawn; off: pause at once.
     */
    @JvmField
    var deferPause = false

    /**
     * Keep the EGL context (and so the textures) while paused, where the device allows it.
     */
    @JvmField
    var preserveContextOnPause = true
}
