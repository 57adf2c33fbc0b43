/*
 * Animates a plane landing along a runway and drives its looping landing sound. onStart pulls the
 * actor back by four seconds of travel and starts the sound silent. Each onTick then advances a
 * string state machine from flyIn through landing to taxi, and calls finish once the plane rolls
 * past the far runway end. groundY, leftX and rightX should be set before ticking, since every
 * phase measures against them. Each tick that does not finish ends by setting rotation, pan and
 * gain from the values the active phase left.
 */
package app.plane

import animation.Easing
import core.Clock
import core.DebugFlags
import kotlin.math.PI
import rs.lib.mp.event.Event
import sound.LandingSound
import audio.Metrics

class LandingMotion(plane: PlanePart) : PlaneBehavior(plane) {

    /**
     * Right end of the runway.
     */
    private var rightX = 100f

    /**
     * Left end of the runway.
     */
    private var leftX = 0f
    private var groundY = 0f
    /**
     * Read once from the view width at construction; the sound pan divides screen x by it.
     */
    private val screenWidth: Float


    private var landingSound: LandingSound? = null
    /**
     * Only moves forward, from flyIn to landing to taxi; no branch sets an earlier state.
     */
    private var state = "flyIn"
    /**
     * Stays NaN until the first taxi tick records the x where taxiing began; the tilt eases from
     * that point.
     */
    private var taxiStartX = Float.NaN

    /**
     * The distance flown before reaching the runway, the landing sound fades in over it
     */
    private var landingDistance = 0f


    init {
        screenWidth = plane.getView().getWidth()
    }

    fun setGroundY(groundY: Float) {
        this.groundY = groundY
    }

    override fun onDispose() {
        if (landingSound != null) {
            landingSound!!.dispose()
            landingSound = null
        }
    }


    /**
     * Only pausing stamps lastTime; the landing sound is paused and resumed together with the
     * behavior.
     */
    override fun onPausedChanged(value: Boolean) {
        super.onPausedChanged(value)
        if (value) {
            lastTime = Clock.now()
        }
        if (landingSound != null) {
            landingSound!!.setPaused(value)
        }
    }


    override fun onStart() {
        lastTime = Clock.now()
        val actor = actor
        // This is four seconds of travel at the current speed: a vx of 100 per second gives 400,
        // the span over which the sound fades in.
        landingDistance = Math.abs(actor.vx) * 4000 / 1000
        // Shifts the start against the direction of travel, so the plane appears that far before
        // its set position.
        actor.setWorldX(actor.getWorldX() + if (actor.vx > 0) -landingDistance else landingDistance)

        val metrics = plane.getMetrics()
        landingSound = LandingSound.create(metrics, "yolib/landing_full")
        val sound = landingSound!!
        sound.setVolume(0f)
        sound.setPaused(isPaused)
        sound.setLooping(true)
    }


    override fun onTick(event: Event) {
        val movementCoefficient = plane.getVectorScale()

        val actor = actor

        val now = Clock.now()
        // dt is in milliseconds, divided by the debug time scale; the steps below divide by 1000,
        // so vx and vy are per second.
        val dt = (now - lastTime) / DebugFlags.timeScale
        lastTime = now
        val step = actor.vx * dt / 1000
        actor.setWorldX(actor.getWorldX() + step)

        var angle = 0f
        var volume = 1f

        if ("flyIn" == state) {

            val distance: Float
            if (actor.vx > 0) {
                // Distance left to the runway edge met first: leftX when heading right, rightX
                // when heading left. It turns negative once that edge is passed.
                distance = leftX - actor.getWorldX()
            } else {
                distance = actor.getWorldX() - rightX
            }

            // Volume rises linearly as the edge nears: a landingDistance of 400 and a distance of
            // 100 give 0.75.
            if (distance < landingDistance) {
                volume = (1 - distance / landingDistance)
            }

            if (distance < 0) {
                state = "landing"
            }
        } else if ("landing" == state) {

            val dy = actor.vy * dt / 1000
            actor.setWorldY(actor.getWorldY() + dy)

            // Height above ground, over the input range 0 to 400 times the vector scale, is mapped
            // by Easing.map onto a tilt between 2 and 10 degrees.
            angle = Easing.map(groundY - actor.getWorldY(), 0f, 400 * movementCoefficient, 2f, 10f)

            // A descent slower than 20 times the vector scale keeps the plane level.
            if (actor.vy < 20 * movementCoefficient) {
                angle = 0f
            }

            // Touchdown needs a positive vy and y at or past groundY. y is snapped to groundY, and
            // the screech plays once because the state leaves landing.
            if (actor.vy > 0 && actor.getWorldY() >= groundY) {
                actor.setWorldY(groundY)
                state = "taxi"

                playTireScreech()
            }
        } else if ("taxi" == state) {
            val distance: Float
            if (actor.vx > 0) {
                // Distance left to the far runway end, the edge opposite the one used in flyIn.
                distance = rightX - actor.getWorldX()
            } else {
                distance = actor.getWorldX() - leftX
            }

            angle = 2f


            val taxiAttenuationDistance = 200 * movementCoefficient

            // Sound fades out linearly over the last 200 times the vector scale: a distance of 50
            // out of 200 gives 0.25.
            if (distance < taxiAttenuationDistance) {
                volume = distance / taxiAttenuationDistance
            }

            if (distance < 0) {
                // the plane has passed the runway end
                finish()
                // Returning here skips the rotation and sound update for this tick.
                return
            } else {
                if (java.lang.Float.isNaN(taxiStartX)) {
                    taxiStartX = actor.getWorldX()
                } else {
                    val x = Math.abs(actor.getWorldX() - taxiStartX)
                    // Tilt eases from 2 degrees to 0 over the first taxiAttenuationDistance of
                    // roll measured from taxiStartX.
                    angle = Easing.map(x, 0f, taxiAttenuationDistance, 2f, 0f)
                }
            }
            // Braking is applied per tick, not per millisecond: each tick keeps 99.1 percent of vx
            // until its magnitude falls to 150 times the vector scale.
            if (Math.abs(actor.vx) > 150 * movementCoefficient) {
                actor.vx = actor.vx * 0.991f
            }
        }

        // Converts degrees to radians, flipping the sign while moving right so the tilt mirrors
        // with direction; a zero step keeps the positive angle.
        actor.setRotation(((if (step > 0) -angle else angle) * PI / 180).toFloat())

        if (landingSound != null) {
            val sound = landingSound!!
            // Pan follows screen position: x of 0 gives -1, half the screen width gives 0, and the
            // full width gives +1.
            val soundPlacement = actor.getScreenX() / screenWidth
            val pan = -1 + 2 * soundPlacement
            // Gain is the phase volume times 3 percent of the global volume.
            val maxVolume = (0.03 * Metrics.getVolume()).toFloat()
            val gain = volume * maxVolume
            sound.setPan(pan)
            sound.setVolume(gain)
        }
    }

    private fun playTireScreech() {
        val soundManager = plane.getPlanesPart().getSoundManager()
        // No screech plays when the planes part has no sound manager.
        soundManager?.play("yolib/tire_screech_1", 0.05f * Metrics.getVolume(), 0f, 0)
    }

    fun setLeftX(leftX: Float) {
        this.leftX = leftX
    }

    fun setRightX(rightX: Float) {
        this.rightX = rightX
    }

    companion object
}
