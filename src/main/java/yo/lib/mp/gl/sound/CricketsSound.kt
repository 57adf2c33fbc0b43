/*
 * Runs a looping cricket sound, registered with the sound context. It plays while the context
 * describes a night that is warm or of unknown temperature, with no winter, rain, hail or overcast
 * sky; otherwise the loop stops.
 */
package yo.lib.mp.gl.sound

import audio.Metrics
import audio.SoundPlayer

class CricketsSound(c: SoundContext) : SoundComponent(c) {
    private val player: SoundPlayer

    fun update() {
        val c = soundContext
        // Fails until SoundContext.update has stored a weather snapshot.
        val weather = c.weather ?: throw IllegalStateException("Required value was null.")
        var volume = Float.NaN
        if (!c.isWinter && !c.sunRising && c.precipitationType == null && !weather.sky.isOvercast) {
            if (c.temperature.isNaN() || c.temperature > 5) {
                volume = Scene.volumeForSunHeight(c.sunHeight)
            }
        }
        val y = !volume.isNaN()
        player.setPlay(y)
        if (y) {
            volume *= 0.01f
            volume *= Metrics.getVolume()
            player.setVolume(volume)
        }
    }

    init {
        player = SoundPlayer.create(c.soundManager, "yolib/crickets_loop_1")
        player.setLoop(true)
        soundContext.addPlayer(player)
    }
}
