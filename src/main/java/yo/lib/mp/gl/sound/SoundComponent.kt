/*
 * Gives each sound effect its own pool, registered with the context so that pausing and disposal
 * reach it.
 */
package yo.lib.mp.gl.sound

import audio.SoundFactory
import audio.SpriteRenderer

abstract class SoundComponent(protected var soundContext: SoundContext) {

    var pool: SpriteRenderer

    init {
        pool = SoundFactory.createPool(soundContext.soundManager)
        soundContext.addPool(pool)
    }

}
