package sound

import app.thunder.ColorTransformHelper
import app.thunder.TimeDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import timer.Scheduler
import wind.WindModel
import yo.lib.mp.gl.sound.BirdSound
import yo.lib.mp.gl.sound.CricketsSound
import yo.lib.mp.gl.sound.DogSound
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSound

/**
 * The sounds of a countryside landscape: wind (by [windModel]), birds by day, crickets on warm
 * nights and a dog barking now and then; they follow the context's moment and weather once started and are silent while paused.
 */
class SoundController(private val context: ColorTransformHelper, windModel: WindModel) {
    private val soundContext = SoundContext(context.metrics, context)
    private val windSound: WindSound
    private val birds: BirdSound
    private val crickets: CricketsSound
    private val dogs: DogSound
    private var playing = false
    private var started = false

    private val contextListener = EventListener<DeltaEvent?> { e ->
        val d = e?.delta as? TimeDelta
        if (d == null || d.all || d.time || d.weather || d.season) update()
    }

    init {
        soundContext.scheduler = Scheduler()
        windSound = WindSound(soundContext, windModel)
        birds = BirdSound(soundContext)
        crickets = CricketsSound(soundContext)
        dogs = DogSound(soundContext)
    }

    fun start() {
        if (started) return
        started = true
        context.onChange.add(contextListener)
        update()
        windSound.start()
        soundContext.setPaused(!playing)
    }

    fun setPlaying(value: Boolean) {
        playing = value
        soundContext.setPaused(!value)
    }

    private fun update() {
        soundContext.update()
        birds.update()
        crickets.update()
        dogs.update()
    }

    fun dispose() {
        context.onChange.remove(contextListener)
        windSound.dispose()
        soundContext.dispose()
    }
}
