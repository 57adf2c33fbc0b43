/*
 * Drives lightning for a landscape while the weather reports a thunderstorm and the model is
 * enabled. onUpdate and setEnabled compare that wish with whether the timer runs: turning on
 * creates a sound and starts a burst of bolts, and turning off disposes bolts, timer and sound.
 * Each burst schedules the timer, whose tick starts the next burst. Bolt flash and finish
 * callbacks recompute the brightest active bolt into flashLevel, notify
 * landscapeContext.onFlashChange on change, and re-dispatch the events through the four signals.
 * getIntensity and isFlashing read flashLevel.
 */
package app.thunder

import core.DebugFlags
import util.FloatRange
import core.Logger
import kotlin.math.roundToInt
import lightning.Bolt
import lightning.Bolt.BoltListener
import lightning.BoltEvent
import math.MathUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import sampling.RandomUtils
import sound.SoundFactory
import sound.ThunderSound
import timer.CountdownTimer
import text.StringUtil

class ThunderModel(private val landscapeContext: ColorTransformHelper) {

    // config
    private val ignitionDelayRange = FloatRange(5000.0f, 15000.0f)
    /**
     * Sampled and rounded to give the number of bolts in one burst.
     */
    private val boltCountRange = FloatRange(1.0f, 3.0f)
    private val boltDurationRange = FloatRange(200.0f, 700.0f)
    private val boltSpacingRange = FloatRange(100.0f, 300.0f)
    private val boltAlphaRange = FloatRange(0.4f, 1.0f)

    private var disposed = false
    private var thunderSound : ThunderSound? = null
    private var flashLevel = 0f

    @JvmField
    var boltStartEvent = Signal<BoltEvent>()
    @JvmField
    var boltFlashStartEvent = Signal<BoltEvent>()
    @JvmField
    var boltFlashEndEvent = Signal<BoltEvent>()
    @JvmField
    var boltFinishEvent = Signal<BoltEvent>()

    private var enabled = true
    /**
     * Whether this timer is running is what updateThunderState treats as the storm already being
     * on.
     */
    private val timer = CountdownTimer(1000, 0)

    private val tickListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            onTimerTick()
        }
    }


    /**
     * Each flash callback recomputes brightness before dispatching its signal, so listeners see an
     * up-to-date flashLevel.
     */
    private val flashStartListener = object : BoltListener {
        override fun onBoltEvent(bolt: Bolt) {
            onBoltFlash()
            val e = BoltEvent("boltFlashStart", bolt)
            boltFlashStartEvent.dispatch(e)
        }
    }

    private val flashEndListener = object : BoltListener {
        override fun onBoltEvent(bolt: Bolt) {
            onBoltFlash()
            val e = BoltEvent("boltFlashEnd", bolt)
            boltFlashEndEvent.dispatch(e)
        }
    }

    private val finishListener = object : BoltListener {
        override fun onBoltEvent(bolt: Bolt) {
            // A bolt can already be gone from the list when stopThunder has replaced it, so a
            // missing bolt is logged and ignored.
            val i = bolts.indexOf(bolt)
            if (i == -1) {
                Logger.warn("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin=" + bolt.getUin())
                return
            }

            // The bolt is removed before brightness is recomputed, so a finished bolt no longer
            // counts.
            bolts.removeAt(i)
            onBoltFlash()

            val e = BoltEvent("boltFinish", bolt)
            boltFinishEvent.dispatch(e)
        }

    }

    /**
     * Holds the bolts of running bursts; stopThunder replaces it with a new empty list.
     */
    private var bolts: ArrayList<Bolt> = ArrayList<Bolt>()

    init {
        // Removed again in dispose.
        timer.event.addListener(tickListener)
    }

    private fun onTimerTick() {
        Logger.info("onTick()")
        startThunder()
    }

    private fun onBoltFlash() {
        updateBrightness()
    }

    /**
     * Only active bolts count. For example, active bolts at 0.3 and 0.9 give 0.9, and an empty
     * list gives 0, which makes isFlashing false.
     */
    private fun findMaxBrightness(): Float {
        var maxBrightness = 0f
        val n = bolts.size
        for (i in 0 until n) {
            val bolt = bolts[i]
            if (!bolt.isActive()) {
                continue
            }
            if (bolt.getBrightness() > maxBrightness) {
                maxBrightness = bolt.getBrightness()
            }
        }
        return maxBrightness
    }

    private fun scheduleIgnition() {
        // The sampled delay is multiplied by DebugFlags.timeScale and floored; for example, a
        // sample of 8000.7 at scale 1 gives 8000.
        val delay = Math.floor((RandomUtils.sampleRange(ignitionDelayRange) * DebugFlags.timeScale).toDouble()).toLong()
        Logger.info("Ignite thunder, delay = $delay")
        timer.setDelay(delay)
        timer.start()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onUpdate(a: DeltaEvent?) {
        if (disposed) return
        updateThunderState()
    }


    /**
     * Runs on each timer tick and once when a storm begins; it always schedules the next ignition,
     * so bursts repeat until stopThunder stops the timer.
     */
    private fun startThunder() {
        Logger.info("startThunder()")

        if (DebugFlags.disableThunder) {
            return
        }

        var thunderSound = this.thunderSound
        thunderSound?.setPaused(false)

        val nBolts = RandomUtils.sampleRange(boltCountRange).roundToInt()
        Logger.info("nBolts=$nBolts")
        // One shift is shared by the whole burst. Each bolt adds a random offset within ±0.4 and
        // is clamped to [-1, 1], so a shift of 0.8 plus 0.3 gives 1.
        val angleShift = RandomUtils.uniform(-1f, 1f)
        for (i in 0 until nBolts) {
            val duration = Math.floor((RandomUtils.sampleRange(boltDurationRange) * DebugFlags.timeScale).toDouble()).toLong()
            val alpha = RandomUtils.sampleRange(boltAlphaRange)
            val lengthBoltDelay = Math.floor((RandomUtils.sampleRange(boltSpacingRange) * DebugFlags.timeScale).toDouble()).toLong()
            val scenario = RandomUtils.uniform(1f, 5f)
            // The same scenario value is mapped from 1..5 onto 50..200 for length and onto 1..0.1
            // for volume, the two in opposite directions.
            val length = MathUtils.mapRange(scenario, 1f, 5f, 50f, 200f).toLong()
            val volume = MathUtils.mapRange(scenario, 1f, 5f, 1f, 0.1f)
            val bolt = Bolt(alpha, duration, lengthBoltDelay, length)
            bolt.angle = Math.min(1f, Math.max(-1f, RandomUtils.uniform(-0.4f, 0.4f) + angleShift))
            // Only the first bolt of a burst carries the sound, so each burst plays one thunder
            // clip, chosen by a random variant number.
            if (thunderSound != null && i == 0) {
                bolt.setThunderSound(thunderSound)
                val variantId = StringUtil.formatInt(RandomUtils.uniformInt(1, 5))
                bolt.setSoundName("yolib/thunder-$variantId")
                bolt.setVolume(volume)
                bolt.setAngleOffset(angleShift)
            }


            bolt.setFlashStartListener(flashStartListener)
            bolt.setFlashEndListener(flashEndListener)
            bolt.setFinishListener(finishListener)
            bolts.add(bolt)

            val event = BoltEvent("boltStart", bolt)
            boltStartEvent.dispatch(event)

            bolt.start()
        }

        scheduleIgnition()
    }

    private fun stopThunder() {
        Logger.info("stopThunder()")
        val n = bolts.size
        // The loop runs over a copy, so any change to bolts made while a bolt is disposed does not
        // disturb it.
        val cloneBolts : MutableList<Bolt> = ArrayList<Bolt>(n)
        for (i in 0 until n) {
            cloneBolts.add(bolts[i])
        }
        for (bolt in cloneBolts) {
            bolt.dispose()
        }
        bolts = ArrayList<Bolt>()
        timer.stop()
        val thunderSound = this.thunderSound
        thunderSound?.setPaused(true)
        thunderSound?.dispose()

        this.thunderSound = null
        // With the list now empty, brightness drops to 0, and onFlashChange fires if it was
        // non-zero.
        updateBrightness()
    }

    /**
     * Listeners are notified only when the maximum brightness actually changes.
     */
    private fun updateBrightness() {
        val flashLevel = findMaxBrightness()
        if (this.flashLevel == flashLevel) {
            return
        }
        this.flashLevel = flashLevel
        landscapeContext.onFlashChange()
    }

    private fun updateThunderState() {
        var have = landscapeContext.weatherModel.weather.sky.thunderstorm.have()
        have = have && enabled
        // Action is taken only when the wanted state and the timer state differ. With
        // disableThunder set, startThunder returns before scheduling, so the timer stays stopped
        // and each later call tries again.
        if (timer.isRunning() == have) {
            return
        }
        if (have) {
            val context = landscapeContext.soundContext
            // An existing sound is kept; a new one is made only when none is held.
            if (this.thunderSound == null) {
                thunderSound = SoundFactory.create(context)
            }
            startThunder()
        } else {
            stopThunder()
        }
    }

    fun dispose() {
        disposed = true
        // stopThunder disposes the sound and sets thunderSound to null, so the dispose call
        // below finds null.
        stopThunder()
        timer.event.removeListener(tickListener)
        val thunderSound = this.thunderSound
        thunderSound?.dispose()
        this.thunderSound = null
    }


    /**
     * Halves flashLevel and adds 0.2 above 0.8, capped at 1. For example, 0.9 gives 0.45 + 0.2 =
     * 0.65, and 0.5 gives 0.25.
     */
    fun getIntensity(): Float {
        var intensity = flashLevel
        intensity *= 0.5f
        if (flashLevel > 0.8f) {
            val flashOverLevel = 0.2f
            intensity += flashOverLevel
            if (intensity > 1.0f) intensity = 1.0f
        }
        return intensity
    }

    /**
     * Returns the live list, which stopThunder replaces with a new one, so callers should not
     * keep it.
     */
    fun getBolts(): ArrayList<Bolt> {
        return bolts
    }

    fun isFlashing(): Boolean {
        return flashLevel > 0
    }

    /**
     * An actual change takes effect at once rather than at the next onUpdate.
     */
    fun setEnabled(value: Boolean) {
        if (enabled == value) {
            return
        }
        enabled = value
        updateThunderState()
    }
}
