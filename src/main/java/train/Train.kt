/*
 * Animates a train that runs along its track with a row of vans. It drives its speed toward a
 * target, brakes to stop exactly at an optional target x, and waits there before leaving. tick is
 * the entry point. In state 0 it updates speed, moves, checks whether the train has left the
 * screen, and plays a periodic wheel knock. In any other state it counts down the arrival timer
 * and then the departure timer, which lead to depart and start. Taps restart a standing train or
 * brake a moving one. The timed stopped flag is published through stateEvent, which the vans
 * listen to.
 */
package train

import app.street.actor.WheeledActor
import core.Clock
import f7.Mapper as Interpolator
import kotlin.math.abs
import kotlin.math.max
import landscape.LandscapeView3
import rs.lib.mp.event.MpSignal as Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.InteractionEvent

open class Train(landscapeView: LandscapeView3, type: String): WheeledActor(landscapeView, DisplayContainer()) {
    private val trainType = type
    val stateEvent = Signal()
    var stopped = false
        /**
         * The event fires only on a real change, but each true assignment re-arms stateTimer. So
         * stop(500) on an already stopped train restarts the countdown at 500 ms.
         */
        private set(value) {
            if (field != value) {
                field = value
                stateEvent.dispatch(value)
            }
            if (value) {
                stateTimer = stopDuration
            }
        }
    private var lastKnockTime: Long = 0
    private var vansLength = 0f
    private val vans = ArrayList<Van>()
    private var targetX = Float.NaN
    /**
     * Each of the three timers counts down in milliseconds, and -1 means it is not running.
     */
    private var departureTimer = -1L
    private var arrivalTimer = -1L
    private var stateTimer = -1L
    private var stopRequested = false

    // time after which train will leave if stopped by tap
    private var maxIdleTime = 60_000L

    //Time train will stop in a station after arrival
    private var arrivalStopTime = 3_000L
    private var departureDelay = 2_000L
    private var stopDuration = 4_000L

    init {
        ax = landscapeVectorScale * 0.0001f
        baseZ = ax
        isInteractive = true
        isFlipX = true
        crossingOffset = 1500 * landscapeVectorScale
    }

    /**
     * Called when the arrival wait ends. It marks the train stopped for 4 s and arms the departure
     * delay, and tick then calls start once that delay runs out.
     */
    private fun depart() {
        arrivalTimer = -1
        stop(4_000)
        departureTimer = departureDelay
        state = 4
    }

    override var state: Int
        get() = super.state
        set(value) {
        super.state = value
        // Setting state 0 cancels a pending departure and any stop requested by a tap.
        if (value == 0) {
            departureTimer = -1
            stopRequested = false
        }
    }

    /**
     * Vans are laid end to end from x = 0. With widths 100 and 80 already added, the new van goes
     * at x = 180 and vansLength becomes 180 plus its width.
     */
    fun addVan(newVan: Van) {
        var x = 0f
        for (v in vans) {
            x += v.width
        }
        newVan.x = x
        newVan.init()
        container.addChild(newVan)
        vans.add(newVan)
        vansLength = x + newVan.width
    }

    fun isStopping(): Boolean = state == 3 || state == 1

    fun stop(duration: Long) {
        stopDuration = duration
        stopped = true
    }

    override fun updateColors() {
        // do nothing
    }

    fun setTargetX(value: Float) {
        targetX = value
    }

    fun setArrivalStopTime(value: Long) {
        arrivalStopTime = value
    }

    fun setDepartureDelay(value: Long) {
        departureDelay = value
    }

    override fun doMotion(e: InteractionEvent) {
        super.doMotion(e)
        for (v in vans) {
            if (v.globalHitTest(e.globalX, e.globalY)) {
                v.motion(e)
            }
        }
    }

    override fun doTap(e: InteractionEvent) {
        super.doTap(e)
        stopRequested = false
        // A train already headed for zero speed is restarted but flagged stopped for 4 s.
        if (targetVx == 0f) {
            start()
            stop(4_000)
        } else {
            val minAx = 0.0001f * landscapeVectorScale
            val maxBrakingDistance = 50 * landscapeVectorScale
            // The deceleration is chosen to stop within 50 scaled units, but it is never below
            // minAx. With scale 1 and vx 0.1, this gives 0.01 / 50 / 2 = 0.0001, exactly minAx.
            ax = max(minAx, vx * vx / maxBrakingDistance / 2)
            targetVx = 0f
            stopRequested = true
            if (abs(vx / landscapeVectorScale) > 0.12) {
                stop(500)
            }
        }
    }

    fun getType(): String = trainType

    override var direction: Int
        get() = super.direction
        set(direction) {
        super.direction = direction
        for (v in vans) {
            v.onDirectionChanged()
        }
    }

    override fun start() {
        super.start()
        // baseZ holds the initial acceleration set in init, so a braking value set by a tap or by
        // arrival is discarded here.
        ax = baseZ
        targetVx = scale
    }

    private fun playWheelKnock() {
        // a landscape that plays no sounds has no player
        val p = landscapeView.sound.player ?: return
        // With direction 1 the train spans x to x + vansLength, and with direction 2 it spans x -
        // vansLength to x.
        val leftProjection = (if (direction == 1) x else x - vansLength).toFloat()
        val rightProjection = (if (direction == 2) x else x + vansLength).toFloat()
        val viewWidth = landscapeView.viewWidth
        val sw = viewWidth.toFloat()
        // pan towards the side where the train is off-screen
        var pan = 0f;
        // If the left end is at 1.5 times the view width, pan is 2. If the right end is at 0, pan
        // is -1.
        if (leftProjection > sw) {
            val p = leftProjection / sw
            pan = 2 * p - 1
        } else if (rightProjection < viewWidth / 2) {
            val p = rightProjection / sw
            pan = 2 * p - 1;
        }

        val vScale = 0.05f * landscapeView.globalScale
        var vol = Interpolator.map(vx, 0f, vScale, 0f, 1f) * 0.1f

        // The speed volume is faded out by how far either end of the train lies beyond the screen
        // edge, over half of crossingOffset.
        vol = Interpolator.map(rightProjection, 0 - crossingOffset / 2, 0f, 0f, vol)
        vol = Interpolator.map(leftProjection, sw, crossingOffset / 2f + sw, vol, 0f)

        p.play("train/wheel_knock.mp3", vol, pan)
    }

    private fun updateKnockSound() {
        val now = Clock.now()
        // The first call only sets the reference time, and later knocks come more than 2 s apart
        // and only while moving.
        if (lastKnockTime == 0L) {
            lastKnockTime = now
        }
        if (now > lastKnockTime + 2000) {
            if (vx > 0f) {
                playWheelKnock()
            }
            lastKnockTime = now
        }
    }

    private fun updateSpeed(deltaTime: Long) {
        // The local copy keeps braking and sign changes from altering the stored acceleration.
        var ax = ax

        // decelerate train if approaching station
        if (!targetX.isNaN()) {
            var distance = (targetX - x) * directionSign

            // brake if the remaining distance is shorter than the braking distance
            if (distance > 0) {
                // The braking distance is vx² / (2·ax). With vx 0.2 and ax 0.0001 it is 200, so at
                // distance 100 the acceleration becomes 0.0002. A small crawl speed then carries
                // the train up to the target.
                if (distance < vx * vx / ax / 2) {
                    ax = vx * vx / distance / 2
                    targetVx = 10 * landscapeVectorScale / 1000
                    if (!stopped) {
                        stop(500)
                    }
                }
            } else {
                // Once the target is reached or passed, the train snaps to it, stops, and starts
                // the arrival wait in state 3.
                x = targetX
                vx = 0f
                targetVx = 0f
                targetX = Float.NaN
                state = 3
                arrivalTimer = arrivalStopTime
            }
        }

        // accelerate or decelerate train to move to target speed
        if (!targetVx.isNaN() && vx != targetVx) {
            ax = if (vx < targetVx) ax else -ax
            val nextVx = vx + ax * deltaTime
            val dVx = targetVx - nextVx
            // If the step would pass targetVx, the speed is clamped to it instead. Reaching zero
            // this way sets state 1, and a stop requested by a tap arms maxIdleTime so the train
            // leaves by itself after it.
            if (ax > 0 == dVx > 0) {
                vx = nextVx
            } else {
                vx = targetVx
                if (targetVx == 0f) {
                    state = 1
                    if (stopRequested) {
                        stopRequested = false
                        departureTimer = maxIdleTime
                    }
                }
            }
        }
    }

    private fun moveByVelocity(deltaTime: Long) {
        x += vx * deltaTime * directionSign
    }

    /** The train runs on its track by its own x (and the y it is given), not by a world position. */
    override val isWorldPositioned: Boolean
        get() = false

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        // The stopped period runs out in every state, the moving one too.
        if (stateTimer != -1L) {
            stateTimer -= deltaTime
            if (stateTimer < 0) {
                stateTimer = -1
                stopped = false
            }
        }
        when (state) {
            0 -> {
                updateSpeed(deltaTime)
                if (vx == 0f) {
                    return
                }
                moveByVelocity(deltaTime)
                if (direction == 1 && x + vansLength < leftEdge
                    || direction == 2 && x - vansLength > rightEdge
                ) {
                    exited()
                }
                updateKnockSound()
                return
            }
        }

        // The departure timer counts down only when no arrival wait is pending.
        if (arrivalTimer != -1L) {
            arrivalTimer -= deltaTime
            if (arrivalTimer < 0) {
                arrivalTimer = -1
                depart()
            }
        } else if (departureTimer != -1L) {
            departureTimer -= deltaTime
            if (departureTimer < 0) {
                departureTimer = -1
                start()
            }
        }

    }
}
