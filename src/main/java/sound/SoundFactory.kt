package sound

import yo.lib.mp.gl.sound.SoundContext

/**
 * Makes the thunder sound of a landscape; a landscape without sound (no sound context) gets none.
 */
object SoundFactory {
    @JvmStatic
    fun create(context: SoundContext?): ThunderSound? = context?.let { ThunderSound(it) }
}
