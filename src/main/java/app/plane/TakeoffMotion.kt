/*
 * Animates a plane rolling down a runway, lifting off and climbing out of view, while panning and
 * fading a looping jet sound. onStart places the actor three seconds of travel before the runway's
 * entry edge and starts the sound. Each onTick then runs a two-state machine: running until the
 * liftoff point, then flying until the plane is as far past the exit edge, where finish is called.
 * Positions are measured in a frame normalized to the direction of travel, so the same thresholds
 * serve planes heading either way. Speed grows only while world x lies between leftX and rightX.
 */
package app.plane

import core.Clock
import core.DebugFlags
import kotlin.math.cos
import kotlin.math.sin
import rs.lib.mp.event.Event
import sampling.RandomUtils
import sound.JetSound
import audio.Metrics
import sound.SoundManager

class TakeoffMotion(plane: PlanePart) : PlaneBehavior(plane) {
    private var rightX = 100f
    private var maxX = 100f

    /**
     * X coordinate, relative to the runway center, where the plane begin to elevate from runaway.
     */
    private var liftoffX = java.lang.Float.NaN

    /**
     * View width read once at construction; its midpoint is the runway center.
     */
    private val runwayLength: Float

    /**
     * The distance beyond the runway end over which the jet sound fades out
     */
    private var runwayDistance = 0f

    private var jetSound: JetSound? = null

    /**
     * Start of the stretch where the plane accelerates.
     */
    private var leftX = 0f


    /**
     * The rotation in radians while climbing.
     */
    private var pitch = 0f
    private var state = "running"


    init {
        runwayLength = plane.getView().getWidth()
    }

    override fun onDispose() {
        if (jetSound != null) {
            jetSound!!.dispose()
            jetSound = null
        }
    }


    /**
     * Only pausing stamps lastTime; the jet sound stops playing while the behavior is paused.
     */
    override fun onPausedChanged(value: Boolean) {
        super.onPausedChanged(value)
        if (value) {
            lastTime = Clock.now()
        }
        if (jetSound != null) {
            jetSound!!.setPlaying(!value)
        }
    }


    override fun onStart() {
        lastTime = Clock.now()
        if (java.lang.Float.isNaN(liftoffX)) {
            liftoffX = RandomUtils.random(-700f, -300f)
        }
        val actor = actor
        // This is three seconds of travel: an |vx| of 200 per second gives 600.
        runwayDistance = Math.abs(actor.vx) * 3000 / 1000
        // Starts that far outside the entry edge: x of -600 when heading right, runwayLength + 600
        // when heading left.
        actor.setWorldX(if (actor.vx > 0) -runwayDistance else runwayLength + runwayDistance)

        jetSound = SoundManager.create(plane.getMetrics(), "yolib/jet1_loop.ogg")
        jetSound!!.setPlaying(!isPaused)
        jetSound!!.play()
    }


    override fun onTick(event: Event) {
        val movementCoefficient = plane.getVectorScale()

        var step: Float
        val actor = actor


        val now = Clock.now()
        val dt = (now - lastTime) / DebugFlags.timeScale
        lastTime = now
        // Negated when heading left, so xOnRunaway grows in the direction of travel: runwayLength
        // 1000 and x 1200 give -700.
        var xOnRunaway = actor.getWorldX() - runwayLength / 2
        if (actor.vx < 0) {
            xOnRunaway = -xOnRunaway
        }

        // distance from airport center
        val distanceFromCenter = Math.abs(xOnRunaway)
        val halfRunway = runwayLength / 2

        var dy = 0f

        if ("running" == state) {
            step = actor.vx * dt / 1000
            // Liftoff only switches the state; this tick still moves level, and the climb starts
            // on the next tick.
            if (xOnRunaway > liftoffX) {
                state = "flying"
            }
        } else if ("flying" == state) {

            // The exit point mirrors the entry: half the runway plus runwayDistance past center.
            if (xOnRunaway > halfRunway + runwayDistance) {
                finish()
                return
            }


            val maxPitch = 0.3f
            val pitchStep = 0.002617994f
            // Pitch grows by a fixed step per tick, not per millisecond, and the check comes
            // before the step, so it may end one step past 0.3. It is negative when heading right
            // and positive when heading left.
            if (Math.abs(pitch) < maxPitch) {
                pitch += if (actor.vx > 0) -pitchStep else pitchStep
            }
            actor.setRotation(pitch)

            val distance = (actor.vx * dt / 1000).toDouble()
            // Travel is split along the pitch. With vx positive the pitch is negative, and with vx
            // negative the distance is negative, so dy is negative in both directions, opposite to
            // the landing's descent toward groundY.
            step = (cos(pitch.toDouble()) * distance).toFloat()

            // velocity change
            val degPerMsec = 300
            // vy drops by 300 per second of dt times the vector scale; position in this state
            // comes from pitch, not vy.
            val velocityChange = -degPerMsec * dt / 1000 * movementCoefficient
            actor.vy += velocityChange

            dy = (distance * sin(pitch.toDouble())).toFloat()
        } else {
            throw IllegalStateException("Unexpected state=$state")
        }


        var x = actor.getWorldX()
        x += step
        actor.setWorldX(x)
        actor.setWorldY(actor.getWorldY() + dy)

        // Acceleration uses world x, not xOnRunaway. |vx| grows by 45.9375 per second times the
        // vector scale, about 0.735 per tick for dt 16 and scale 1, and its sign is kept.
        if (x > leftX && x < rightX) {
            val angularAcceleration = 45.9375f
            val angleChangeDegPerMsec = angularAcceleration * dt / 1000 * movementCoefficient
            actor.vx = actor.vx + if (actor.vx < 0) -angleChangeDegPerMsec else angleChangeDegPerMsec
        }

        if (jetSound != null) {
            val jetSound = jetSound!!
            // Pan uses world x over runwayLength, so x of 0 gives -1 and the runway end gives +1.
            val soundPlacement = actor.getWorldX() / runwayLength
            val pan = -1 + 2 * soundPlacement
            var gain = 1f
            // Full gain within half a runway of center, then a linear fade to zero at the finish
            // distance: halfRunway 500, runwayDistance 600 and distance 800 give 0.5. At the start
            // point gain is zero, so the sound also fades in.
            if (distanceFromCenter > halfRunway) {
                gain = (1 - (distanceFromCenter - halfRunway) / runwayDistance)
            }
            val maxVolume = 0.2f * Metrics.getVolume()
            gain *= maxVolume

            jetSound.setPan(pan)
            jetSound.setVolume(gain)
        }
    }


    fun setMaxX(maxX: Float) {
        this.maxX = maxX
    }

    fun setLeftX(leftX: Float) {
        this.leftX = leftX
    }

    fun setRightX(rightX: Float) {
        this.rightX = rightX
    }


    fun setLiftoffX(liftoffX: Float) {
        this.liftoffX = liftoffX
    }

    companion object
}
