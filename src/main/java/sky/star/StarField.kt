/*
 * Keeps the shooting stars of the night sky and launches new ones from a timer with random delays.
 * Enabling hooks the spawn listener, and play state runs or stops the timer. Each star registers
 * itself through addStar and leaves through removeStar, and disposal removes every star still
 * present.
 */
package sky.star

import color.ColorSample
import util.FloatRange
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import sampling.RandomUtils
import skyview.Sky
import skyview.SkyPart
import timer.CountdownTimer
import kotlin.random.Random

class StarField(sky: Sky): SkyPart(sky) {
    private var scale = 1f
    private val stars = ArrayList<ShootingStar>()
    private val spawnTimer = CountdownTimer(1000)
    private val scratch = ColorSample()

    private val spawnListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // No star is spawned until the field has a width, but the next spawn is still
            // scheduled.
            if (!width.isNaN()) spawnShootingStar()
            scheduleSpawn()
        }
    }

    private fun scheduleSpawn() {
        // Normally 10 to 40 seconds.
        var delay = (RandomUtils.floatIn(FloatRange(10f, 40f)) * 1000).toLong()
        // A 1% chance of a 0–200 ms delay lets stars come in quick succession.
        if (Random.nextFloat() < 0.01) delay = RandomUtils.floatIn(FloatRange(0f, 200f)).toLong()
        spawnTimer.delay = delay
        spawnTimer.start()
    }

    fun spawnShootingStar() {
        ShootingStar(this).start()
    }

    fun addStar(star: ShootingStar) {
        val height = height
        // Stars are dimmed by the haze at the field's height.
        star.setAlpha(1 - sky.hazeRamp.sampleAt(height, scratch).alpha)
        star.setScaleX(scale)
        star.setScaleY(scale)
        stars.add(star)
    }

    fun removeStar(star: ShootingStar) {
        val i = stars.indexOf(star)
        if (i == -1) {
            Logger.warning("Star not found")
            return
        }
        stars.removeAt(i)
    }

    override fun doBeforeChildrenDispose() {
        for (i in stars.size downTo 1) {
            // removeFromField shrinks the list, so index 0 is a new star each time, and the loop
            // runs once per star.
            stars[0].removeFromField()
        }
    }

    override fun onPlayChanged(value: Boolean) {
        // The timer is only touched when its running state differs.
        if (spawnTimer.isRunning == value) return
        spawnTimer.isRunning = value
    }

    override fun onEnabledChanged(value: Boolean) {
        if (value) spawnTimer.onTick.add(spawnListener)
        else spawnTimer.onTick.remove(spawnListener)
    }
}
