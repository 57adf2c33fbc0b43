/*
 * Drives a looping wind sound from a WindModel, where every change event recomputes the loop
 * volume from the current speed. volumeFactor stays 0 until start, so earlier events set the
 * volume to 0. start sets it to 1, applies the volume and then starts the loop.
 */
package yo.lib.mp.gl.sound

import audio.Metrics
import audio.SoundLoop
import audio.SpriteRenderer
import core.Logger
import math.MathUtils
import rs.lib.mp.event.EventListener
import wind.WindModel
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class WindSound constructor(
        soundContext: SoundContext,
        private val windModel: WindModel) {

    var enabled: Boolean = true

    private val loop: SoundLoop
    private val windListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateVolume()
        }
    }
    private var volumeFactor = 0f
    private var soundName: String? = null

    init {

        loop = SpriteRenderer.createLoop(soundContext.soundManager, "yolib/wind_loop_1.ogg")
        soundContext.addLoop(loop)
        windModel.onChange.add(windListener)

    }

    private fun updateVolume() {
        val factor = volumeFactor
        if(factor.isNaN()) {
            Logger.warn("WindSoundController.updateVolume() skipped because volumeFactor is NaN")
            return
        }
        val w = windModel.getSpeed()
        // Speed 2 maps to 0.08 and speed 20 maps to 1; at speed 20 with master volume 1 the result
        // is 0.5 after halving.
        var volume = MathUtils.mapRange(abs(w*w), 4f, 400f, 0.08f, 1f)
        volume *= factor
        volume *= Metrics.getVolume() * 0.5f
        volume = min(1f, max(0f, volume))
        loop.setVolume(volume)
    }

    fun dispose() {
        // Unsubscribing first stops change events from reaching the disposed loop.
        windModel.onChange.removeEventListener(windListener)
        loop.dispose()
    }

    fun setSoundName(name: String?) {
        loop.setName(name)
        soundName = name
    }

    public fun start() {
        volumeFactor = 1f
        updateVolume()
        loop.start()
    }

}
