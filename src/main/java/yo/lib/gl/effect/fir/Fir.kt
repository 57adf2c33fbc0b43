/*
 * Animates a fir tree made of the named children of a container. A garland child becomes a
 * Garland, snow children follow isSnowVisible, the trunk is only lit, and each other child becomes
 * a FirSpray that swings on a sine curve at each frame tick. Wind speed sets how fast and how far
 * the sprays swing, and it drives a VerticalStick that tilts the whole container. The stick and
 * the tick listener run only while isPlay is on, and updateLight passes the lighting matrices to
 * each part.
 */
package yo.lib.gl.effect.fir

import math.MathUtils as MathUtil
import core.DebugFlags
import lights.Garland
import newyear.NewYearMonitor
import app.stick.VerticalStick
import sampling.RandomUtils
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer as DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import timer.FrameTicker
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin

class Fir {

    /**
     * Assigning the same value again is ignored; otherwise the play state reaches the garland and
     * every spray, and the frame listener is attached or detached.
     */
    var isPlay: Boolean = false
        set(isPlay) {
            if (field == isPlay) return
            field = isPlay
            garland?.isPlay = isPlay
            val n = sprays.size
            for (i in 0 until n) {
                sprays[i].setPlay(isPlay)
            }
            if (isPlay) {
                ticker.onTick.add(tick)
            }
            else {
                ticker.onTick.remove(tick)
            }
            validateTimer()
        }
    private val container: DisplayObjectContainer
    private val snows: MutableList<DisplayObject> = ArrayList()
    private val sprays: MutableList<FirSpray> = ArrayList()
    private var garland: Garland? = null
    private var amplitudeFactor = 0f
    private var speedFactor = 0f
    private var windSpeedMs = 0f

    private val tick: EventListener<Long>
    val ticker: FrameTicker
    private val stick: VerticalStick

    val newYearMonitor: NewYearMonitor

    constructor(container: DisplayObjectContainer, ticker: FrameTicker, isSnowVisible: Boolean, newYearMonitor: NewYearMonitor) {
        this.container = container
        this.ticker =ticker
        this.newYearMonitor = newYearMonitor
        this.stick = VerticalStick(container)
        this.stick.setName(container.name)
        stick.setStiffness(20f)
        stick.setDamping(0.9f)
        stick.maxAngle = 10f
        val sprays = ArrayList<DisplayObject>()
        val n = container.children.size
        for (i in 0 until n) {
            val o = container.getChildAt(i)
            // Only the first child named garland builds a Garland; later ones are skipped.
            if ("garland" == o.name) {
                if (garland == null) {
                    val garlandContainer = o as DisplayObjectContainer
                    garland = Garland(garlandContainer, ticker)
                    garland!!.newYearMonitor = newYearMonitor
                    garland!!.isPlay = isPlay
                }
                continue
            }
            if ("trunk" == o.name) {
                continue
            }
            // A child counts as snow when its name starts with snow, and an unnamed child throws
            // here. Hidden snow is not kept, so updateLight skips it.
            if (checkNotNull(o.name).indexOf("snow") == 0) {
                o.setVisible(isSnowVisible)
                if (isSnowVisible) {
                    snows.add(o)
                }
                continue
            }
            sprays.add(o)
        }
        // Each spray gets its own random speed in 0.5..1, so the branches drift out of phase.
        for (spray in sprays) {
            val element = FirSpray(this, spray, isSnowVisible)
            element.speed = RandomUtils.uniform(0.5f, 1.0f)
            element.amplitude = 2f
            this.sprays.add(element)
        }

        tick = EventListener {
            val dt = ticker.delta
            val n = this.sprays.size
            for (i in 0 until n) {
                val spray = this.sprays[i]
                // Phase step in radians: with speed 1, speedFactor 1, delta 16 and a divisor of 1,
                // 16 * 0.2 = 3.2 degrees, about 0.056 rad.
                val a = (spray.speed * speedFactor * dt * 0.2 * Math.PI / 180) / DebugFlags.speedDivisor

                spray.phase += a.toFloat()
                // The rotation is in degrees: amplitude 2 times amplitudeFactor 1 swings between
                // -2 and 2, and FirSpray converts that to radians.
                spray.setRotation((sin(spray.phase.toDouble()) * spray.amplitude * amplitudeFactor).toFloat())
            }
        }
    }

    private fun updateStickForce() {
        // the stick force grows with the wind speed and follows its direction
        val force = (1.2f * abs(windSpeedMs).toDouble().pow(1.5)).toFloat()
        // Worked case: windSpeedMs -4 gives 1.2 * 4^1.5 = 9.6, so the target angle is -9.6.
        stick.setTargetAngle(if (windSpeedMs < 0) -force else force)
    }

    /**
     * Releases the stick, the frame listener and every garland the tree created.
     */
    fun dispose() {
        stick.dispose()
        ticker.onTick.remove(tick)
        garland?.dispose()
        garland = null
        val n = sprays.size
        for (i in 0 until n) {
            sprays[i].dispose()
        }
    }

    private fun validateTimer() {
        // The stick runs only while playing and wind is non-zero. Changing isPlay also
        // calls this.
        val isPlay: Boolean = isPlay && windSpeedMs != 0f
        stick.setEnabled(isPlay)
    }

    /**
     * Only the magnitude sets the spray factors, mapped from the 2..10 range onto 0.1..1 for speed
     * and 0.2..1 for amplitude; the sign only sets the stick's direction.
     */
    fun setWindSpeedMs(v: Float) {
        if (windSpeedMs == v) return
        windSpeedMs = v
        val a = abs(v)
        speedFactor = MathUtil.map(a, 2f, 10f, 0.1f, 1f)
        amplitudeFactor = MathUtil.map(a, 2f, 10f, 0.2f, 1f)
        validateTimer()
        updateStickForce()
    }

    fun updateLight(sunMatrix: FloatArray, ambientMatrix: FloatArray, colorMatrix: FloatArray, isNight: Boolean) {
        val trunk = container.getChildByNameOrNull("trunk")
        DisplayUtil.applyColorTransform(trunk, sunMatrix)
        var n = snows.size
        for (i in 0 until n) {
            DisplayUtil.applyColorTransform(snows[i], ambientMatrix)
        }
        n = sprays.size
        for (i in 0 until n) {
            val spray = sprays[i]
            spray.updateLight(sunMatrix, ambientMatrix, colorMatrix, isNight)
        }
        garland?.updateLight(colorMatrix, isNight)
    }
}
