package rs.lib.mp.pixi

/**
 * Switches on the log of texture registration, release and reload.
 */
object TextureDebug {
    @JvmField
    var enabled = false
}
