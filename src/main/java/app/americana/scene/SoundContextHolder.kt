/*
 * Wraps a SoundContext; its release method has an empty body.
 */
package app.americana.scene

import yo.lib.mp.gl.sound.SoundContext

class SoundContextHolder(private val soundContext: SoundContext) {
    fun release() {
    }
}
