/*
 * Drives a walking creature by queuing (id, value) command pairs, adding a peck state (1000) and a
 * start-run state (1001) to the base state machine. fillCommands refills the queue through
 * queueIdleEvents with speed, velocity and animation commands plus randomly timed finish and peck
 * entries. setState passes ids below 1000 to the base class and handles the two extra ones itself.
 * Between onStart and onEnd it listens for stage touches; a touch within 40 units of the body, or
 * a cooldown running out in onUpdate, calls restartBehavior, which replaces the queue with a run
 * sequence. currentAnim is the state these paths share: queueIdleEvents and onCmdFinished set it,
 * and restartBehavior picks its sequence from it.
 */
package village

import app.actor.DeferredBodyActor
import app.gfx.Vec2
import app.gfx.Vec3
import app.landscape3.WalkingActor
import core.DebugFlags
import core.Logger
import geometry.MathExt
import route.findNearestNodeId
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.RsMotionEvent
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

class PeckBehavior (skelCreature: DeferredBodyActor) : WalkingActor(skelCreature) {
    companion object {
        const val CMD_ANIMATION_FINISHED = 2
        const val CMD_SELECT_ANIMATION = 11
        const val CMD_SET_ANIMATION_BASENAME = 15
        const val CMD_SET_BASE_SPEED = 12
        const val CMD_SET_VELOCITY = 13

        private const val STATE_PECK = 1000
        private const val STATE_START_RUN = 1001

        private const val DEFAULT_SPEED = 45f
    }

    /**
     * Milliseconds left before restartBehavior runs; it is only counted down while positive, and
     * setCooldown ignores new values while one is pending.
     */
    private var cooldown = 0

    private val walkSpeed = DEFAULT_SPEED
    private val runDistance = 300f

    /**
     * Equals runDistance (300); STATE_START_RUN subtracts 0..69 from it, so run speed lands
     * between 231 and 300.
     */
    private val runSpeed: Float
        @JvmName("runSpeedValue") get() = runDistance

    override fun getWalkSpeed(): Float = walkSpeed

    override fun getRunSpeed(): Float = runSpeed
    /**
     * Starts at 25; restartBehavior reacts only to 25 or 34, so with any other value a touch or
     * expired cooldown does nothing.
     */
    var currentAnim = 25
        private set

    /** The chicken's kind: its current home spot (see setType). */
    val kind: Int
        get() = currentAnim

    /**
     * From anim 25, restartBehavior queues one of these at random; finishing either resets
     * currentAnim to 25 in onCmdFinished.
     */
    private val interruptIds = listOf(27, 28)

    /** Hears the stage's touches while the script runs (added in onStart, removed in onEnd). */
    private val motionListener = EventListener<RsMotionEvent> { onStageMotion(it) }
    init {
        directionMode = 1
        turnRate = 1f
        stepLength = 1f
        stepMax = 1f
        mixTime = 4f
        baseSpeed = 100f
    }
    private fun queueIdleEvents(anim: Int) {
        // Scales baseSpeed by (1, 0.2) into a speed and a velocity; for anim 34 the velocity is
        // forced negative, so a vel.y of 20 is sent as -20.
        val vel = Vec2.of(baseSpeed).mulComponents(Vec2(1f, 0.2f))
        val velY = if (anim == 34) -abs(vel.y) else vel.y
        commands.add(Pair(CMD_SET_BASE_SPEED, vel.x.toInt()))
        commands.add(Pair(CMD_SET_VELOCITY, velY.toInt()))

        // Re-queuing the same anim only re-selects it; a different one is recorded and sent as a
        // basename change.
        if (anim == currentAnim) {
            commands.add(Pair(CMD_SELECT_ANIMATION, anim))
        } else {
            currentAnim = anim
            commands.add(Pair(CMD_SET_ANIMATION_BASENAME, anim))
        }

        // Half the time a peck of 1000..2999 ms is queued first.
        if (random.nextBoolean()) {
            val id = STATE_PECK
            val scope = Random
            val delay = scope.nextInt(1000, 3000)
            commands.add(Pair(id, delay))
        }

        // One or two rounds follow (the upper bound is exclusive), each a finish wait then a peck.
        val count = random.nextInt(1, 3)

        for (i in 0 until count) {
            val scope = Random
            val delay1 = scope.nextInt(3000, 6000) // 3-6 seconds
            commands.add(Pair(CMD_ANIMATION_FINISHED, delay1))

            val delay2 = scope.nextInt(5000, 9000) // 5-9 seconds
            commands.add(Pair(STATE_PECK, delay2))
        }
    }

    private fun onStageMotion(w: RsMotionEvent) {
        // Every motion event is consumed, including those ignored below.
        w.consumed = true
        if (!w.isDown() || w.isCanceled()) return
        if (body.parent == null) return
        // Converts the touch in place into the parent's space so it can be compared with body.x
        // and body.y.
        val r = Point2(w.x, w.y)
        body.parent?.globalToLocal(r, r)
        val dist = MathExt.distance(r.x, r.y, body.x, body.y)
        if (dist < 40) {
            restartBehavior()
        }
    }

    /**
     * Called on a touch near the body or when the cooldown runs out: clears the queue
     * and sends the creature running along a route chosen by its current spot.
     */
    private fun restartBehavior() {
        // Any currentAnim other than 25 or 34 leaves the queue untouched.
        when (currentAnim) {
            25 -> {
                commands.clear()
                commands.add(Pair(STATE_START_RUN, 0))
                commands.add(Pair(1, interruptIds.random(Random)))
                setState(3)
            }

            34 -> {
                commands.clear()
                commands.add(Pair(STATE_START_RUN, 0))
                // From 34 the run is a fixed sequence of command 1 with values 3, 26 and 28.
                commands.add(Pair(1, 3))
                commands.add(Pair(1, 26))
                commands.add(Pair(1, 28))
                setState(3)
            }
        }
    }

    /**
     * States below 1000 are handled by the base class; peck and start-run are handled here.
     */
    override fun setState(stateId: Int, duration: Int) {
        if (isDebug && DebugFlags.logStates) {
            Logger.log("===${body.name}.setState(${stateName(stateId)}, $duration)")
        }

        // After base states 1 or 10 in walk mode, speed triples when the spine is more than 200
        // units from node 25, e.g. 45 becomes 135.
        if (stateId < 1000) {
            super.setState(stateId, duration)
            if ((stateId == 1 || stateId == 10) && moveMode == "walk") {
                val exit = routeGraph.nodeAt(25)
                val exitPos = exit.position()
                val dist = spinePos.subtract(exitPos).length()
                val speed = if (dist > 200) walkSpeed * 3 else walkSpeed
                setMaxSpeed(speed)
            }
            return
        }
        this.stateId = stateId
        this.stateArg = duration

        when (this.stateId) {
            STATE_PECK -> {
                spineObject.setAlpha(1f)
                // The duration becomes the state timer in milliseconds, counted down in onUpdate.
                setStateTimer(duration.toLong())
                playAnimation(0, "peck/default", true)
            }

            STATE_START_RUN -> {
                spineObject.setAlpha(1f)
                setMoveMode("run")
                val speed = runSpeed - random.nextInt(70)
                setMaxSpeed(speed)
            }
        }
    }

    override fun stateName(stateId: Int): String {
        return when (stateId) {
            STATE_START_RUN -> "START_RUN"
            STATE_PECK -> "PECK"
            else -> super.stateName(stateId)
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Peck and idle blend into each other in either direction with a mix of 1; every other
        // pair uses the base duration.
        var mix = 1f
        if (cur == "peck/default" && next == "idle/default") {
            return mix
        }
        if (cur == "idle/default" && next == "peck/default") {
            return mix
        }
        return super.getMixDuration(cur, next)
    }

    override fun onEnd() {
        super.onEnd()
        // Matches the add in onStart, so touches stop arriving after the script ends.
        landscape.mainStage().requireStage().onMotion.remove(motionListener)
    }

    override fun fillCommands() {
        // Nothing is queued until the spine state exists.
        if (spineObject.state.isNull()) return
        // When the schedule is idle, only one finish wait of 3000..5999 ms is queued; otherwise a
        // full cycle for currentAnim.
        if (landscape.mainStage().context.schedule.isIdle()) {
            commands.add(Pair(CMD_ANIMATION_FINISHED, Random.nextInt(3000, 6000)))
        } else {
            queueIdleEvents(currentAnim)
        }
    }

    override fun onStart() {
        // Places the body at a random point between nodes 20 and 26 and hides it with alpha 0; the
        // peck and start-run states set alpha back to 1.
        val start = routeGraph.nodeAt(20)
        val exit = routeGraph.nodeAt(26)
        val pos = start.position().lerp(exit.position(), random.nextFloat())
        spineObject.state.clearTracks()
        spineObject.skeleton.setSkin("")
        spineObject.skeleton.setToSetupPose()
        spineObject.setAlpha(0f)
        body.worldX = pos.x + originOffset.x
        body.worldZ = pos.y + originOffset.y
        setMaxSpeed(walkSpeed)
        setDirection(if (random.nextBoolean()) 1 else 2)
        commands.clear()
        super.onStart()
        faceDirection()
        landscape.mainStage().requireStage().onMotion.add(motionListener)
    }

    override fun onUpdate(deltaMs: Long) {
        // Counts down by deltaMs and fires once at zero or below; for example, 100 ms with 16 ms
        // updates fires on the seventh update, at -12.
        if (cooldown > 0) {
            cooldown -= deltaMs.toInt()
            if (cooldown <= 0) {
                restartBehavior()
            }
        }
        super.onUpdate(deltaMs)
        val dt = deltaMs * 0.001f
        when (stateId) {
            1, 10, 11 -> {
                // In states 1, 10 or 11 with command value 2 or 34, worldZ is clamped to that
                // node's y when y is above 0.1, and the z velocity is zeroed.
                if (currentCmd.second == 2 ||
                    currentCmd.second == 34
                ) {
                    val exit = routeGraph.nodeAt(currentCmd.second)
                    val exitPos = exit.position()
                    if (exitPos.y > 0.1f) {
                        if (body.worldZ > exitPos.y) {
                            velocity.components[2] = 0f
                            body.worldZ = exitPos.y
                        }
                    }
                }
            }
            STATE_PECK -> {
                val motion = Vec3(0f)
                val damping = mixTime
                integrateMotion(motion, damping, dt)
                // Each update takes off at most 50 ms, so a 200 ms frame still subtracts 50 and a
                // long frame cannot cut a peck short.
                setStateTimer(stateTimer - min(50L, deltaMs))
                if (stateTimer <= 0) {
                    setState(3)
                }
            }
            STATE_START_RUN -> {
                // Start-run lasts one update, after the base update, then hands over to state 3.
                setState(3)
            }
        }
    }
    fun startAnimation(anim: Int) {
        // Cancels any pending cooldown and switches back to walking at 45 before queuing the cycle
        // for anim.
        cooldown = 0
        setMoveMode("walk")
        setMaxSpeed(walkSpeed)
        commands.clear()
        queueIdleEvents(anim)
        setState(3)
    }

    fun isDefaultAnimActive(): Boolean {
        // True only when currentAnim equals the id of the node nearest the spine and the creature
        // is not running.
        val exit = routeGraph.findNearestNodeId(spinePos)
        return currentAnim == exit && !isRunning()
    }
    override fun onCmdFinished(commandId: Int) {
        // Finishing 27 or 28 resumes walking and resets currentAnim; 25 and 34 just resume
        // walking; other ids are ignored.
        if (interruptIds.contains(commandId)) {
            startWalking()
            currentAnim = 25
        } else {
            when (commandId) {
                25, 34 -> {
                    startWalking()
                }
            }
        }
    }

    fun startAtPosition(anim: Int, animLength: Float) {
        // Uses the same (1, 0.2) scaling as queueIdleEvents but starts from animLength, and
        // replaces the whole queue with a start-run sequence ending in command 8.
        val vel = Vec2.of(animLength).mulComponents(Vec2(1f, 0.2f))
        val velY = if (anim == 34) -abs(vel.y) else vel.y
        commands.clear()
        addCommand(STATE_START_RUN, 0)
        addCommand(CMD_SET_BASE_SPEED, vel.x.toInt())
        addCommand(CMD_SET_VELOCITY, velY.toInt())
        addCommand(CMD_SELECT_ANIMATION, anim)
        addCommand(8, 0)

        setState(3)
    }

    fun setCooldown(value: Int) {
        // A new value is taken only when no cooldown is pending.
        if (cooldown <= 0) {
            this.cooldown = value
        }
    }

    /** Runs to node [node], stopping [offset] units off it (the flock flees there). */
    fun startWalk(node: Int, offset: Float) = startAtPosition(node, offset)

    /** Once there, waits [delay] ms, then stands idle for [duration] ms before its routine goes on. */
    fun setIdleTime(delay: Int, duration: Int) {
        // Appended without clearing, so these run after anything already queued.
        addCommand(4, delay)
        addCommand(CMD_ANIMATION_FINISHED, duration)
    }

    /** Standing still: idle, delaying or pecking. */
    fun isWaiting(): Boolean = stateId == CMD_ANIMATION_FINISHED || stateId == 4 || stateId == STATE_PECK

    /** Runs off after [delay] ms (a pending run is kept). */
    fun scheduleWait(delay: Int) = setCooldown(delay)

    /** At its home spot and not running. */
    fun isIdle(): Boolean = isDefaultAnimActive()

    /** Sends it to home spot [type] (a node), where it pecks and walks about. */
    fun setType(type: Int) = startAnimation(type)
}
