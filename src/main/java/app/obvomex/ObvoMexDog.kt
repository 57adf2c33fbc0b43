/*
 * Drives a dog actor through a queue of numbered commands. Each command is started by setState2
 * and then advanced every frame by onUpdate. Codes under 1000 go to the base walking actor; codes
 * of 1000 and above are handled here and named in stateName. onStart queues an entrance script
 * chosen by variant, and fillCommands later builds a random tour between route slots, with
 * pickNextStep adding turns and idle actions along the way. The playAnimation override makes every
 * new track-0 animation also pick tail (track 1) and head (track 2) layers, based on the shared
 * passiveMode and stickHeld flags. The public queue methods replace or extend the commands and
 * then call setState2(3).
 */
package app.obvomex

import app.actor.DeferredBodyActor
import core.Clock
import core.DebugFlags
import core.Direction
import core.Logger
import app.gfx.Vec2
import app.gfx.Vec3
import app.landscape3.WalkingActor
import kotlin.random.Random
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Point2
import rs.lib.mp.spine.SpineTrackEntry
import sampling.CoinFlip
import sampling.WeightedSampler

/**
 * variant selects the entrance that onStart queues: values 0 to 4 each set up a different opening,
 * and any other value queues nothing extra.
 */
class ObvoMexDog(skelCreature: DeferredBodyActor, val variant: Int) : WalkingActor(skelCreature) {

    /**
     * Sum of the track durations added by playSegment since the last reset. Scripted states divide
     * scaled elapsed time by it to get progress, so each script sets it to 0 before chaining its
     * segments.
     */
    private var totalDuration = 0f
    /**
     * Seconds accumulated in onUpdate during states 1003, 1004 and 1021. It is reset together with
     * totalDuration.
     */
    private var stateTime = 0f
    /**
     * Set only by variant 4. It switches getSlotIndices to the second node set and changes the
     * exit route in fillCommands.
     */
    private var mirrored = false
    /**
     * Set by queuePassiveMovement and startPassiveSequence and cleared by cancelPassiveMode. It
     * narrows the tail and head choices in playAnimation.
     */
    private var passiveMode = false
    private var jumping = false
    /**
     * Set when state 1025 runs and cleared whenever a passive sequence is queued, so isPrepared
     * reports whether that queued sequence has reached its end.
     */
    private var prepared = false
    /**
     * Mirrors the last value passed to updateStickVisibility. bringStick acts only while this is
     * true, and playAnimation forces the head-stick layer when it is set.
     */
    private var stickHeld = false
    /**
     * Dispatched once per jump, when the jump animation passes half its duration.
     */
    private var eventDispatcher = Signal<Any?>()
    /**
     * Decides in bringStick between the detour route and the single turn-to-run.
     */
    private val coinFlip = CoinFlip(1)
    /**
     * Local-space origin that states 1004 and 1021 ease from, toward a route node.
     */
    private var startPosition = Vec2(0f)

    init {
        setDirectionMode(2)
        setDebug(true)
        setTurnRate(1.0f)
        setStepLength(1.0f)
        setStepMax(1.0f)
        // getMixTime() is also passed to integrateMotion in state 1029, so this value affects slot
        // approaches as well as animation mixing.
        setMixTime(2.0f)
    }

    /**
     * Plays a non-looping segment on track 0 and adds its track duration to totalDuration, so a
     * chain of calls builds the total length of a script. A null entry adds nothing.
     */
    private fun playSegment(name: String) {
        val entry = playAnimation(0, name, false, true)
        totalDuration += entry?.trackDuration ?: 0f
    }

    // Route node indices the dog walks between, ordered left to right
    private fun getSlotIndices(): Array<Int> = if (mirrored) {
        // Both sets hold five entries, so positions 0 to 4 are valid in either mode. Callers index
        // these positions, and the values are route node indices.
        arrayOf<Int>(15, 11, 29, 30, 31)
    } else {
        arrayOf<Int>(5, 0, 23, 1, 21)
    }

    /**
     * End target of the variant-0 entrance. State 1002 steps toward it, and the initial velocity
     * is derived from its local-space offset.
     */
    private val leftPoint = Vec2(-371.10938f, 410.0f)

    /**
     * Starting from slot position index and direction dir, picks a random next position. It then
     * queues a turn if the direction changes, a random idle action, and finally a move to that
     * slot's node. It returns the new position and a direction that is 2 when the position rose
     * and 1 when it fell.
     */
    private fun pickNextStep(index: Int, dir: Int, rng: Random): Pair<Int, Int> {
        val next = when {
            // With dir 2 and room above, rejection sampling keeps drawing until the candidate is
            // higher. Example: index 1 of 5 can only accept 2, 3 or 4.
            dir == 2 && index < getSlotIndices().size - 1 -> {
                var candidate = index
                while (candidate <= index) {
                    candidate = rng.nextInt(getSlotIndices().size)
                }
                candidate
            }
            // The mirror case for dir 1: only positions below index are accepted.
            dir == 1 && index > 0 -> {
                var candidate = index
                while (candidate >= index) {
                    candidate = rng.nextInt(getSlotIndices().size)
                }
                candidate
            }
            else -> {
                var candidate = index
                while (candidate == index) {
                    candidate = rng.nextInt(getSlotIndices().size)
                }
                candidate
            }
        }
        val newDir = if (next > index) 2 else 1
        if (newDir != dir) {
            // The turn argument uses the same (sign + 1) / 2 form that state 1000 compares with
            // the current facing, so a turn that is already satisfied drops straight to state 3.
            getCommands().add(Pair(1000, (Direction.sign(newDir) + 1) / 2))
        }

        // The weights sum to 9.75, so outcome 0 (no extra action) holds 2/9.75 of the weight, and
        // outcomes 4 and 5 hold 0.5/9.75 each. This draw uses the sampler, not rng.
        val roll = WeightedSampler(
            arrayOf(
                Pair(2.0f, 0),
                Pair(1.0f, 1),
                Pair(1.5f, 2),
                Pair(0.75f, 3),
                Pair(0.5f, 4),
                Pair(0.5f, 5),
                Pair(1.0f, 6),
                Pair(1.0f, 7),
                Pair(1.5f, 8)
            )
        ).next()

        // The states queued below are named by stateName: 1009 SIT, 1010 SCRATCHING, 1018 LIEDOWN,
        // 1017 HOWLS, 1022 BARKS, 1024 SNIFF, 1023 SHAKES. Each code-4 command takes a random
        // integer argument from its half-open range, for example 100 up to 4999.
        when (roll) {
            0 -> {}
            1 -> {
                getCommands().add(Pair(1009, 0))
                getCommands().add(Pair(4, rng.nextInt(100, 5000)))
                getCommands().add(Pair(1010, 0))
                getCommands().add(Pair(4, rng.nextInt(100, 4000)))
            }
            2 -> {
                getCommands().add(Pair(1009, 0))
                getCommands().add(Pair(4, rng.nextInt(100, 3000)))
                getCommands().add(Pair(1018, 0))
                getCommands().add(Pair(4, rng.nextInt(5000, 15000)))
            }
            3 -> {
                // Picks DIGS1 alone, DIGS2 alone, or both in order, each with a one-in-three
                // chance.
                val digAction = rng.nextInt(3)
                when (digAction) {
                    0 -> getCommands().add(Pair(1015, 0))
                    1 -> getCommands().add(Pair(1016, 0))
                    2 -> {
                        getCommands().add(Pair(1015, 0))
                        getCommands().add(Pair(1016, 0))
                    }
                }
            }
            4 -> {
                getCommands().add(Pair(1009, 0))
                getCommands().add(Pair(4, rng.nextInt(100, 5000)))
                getCommands().add(Pair(1017, 0))
                getCommands().add(Pair(4, rng.nextInt(100, 4000)))
            }
            5 -> {
                getCommands().add(Pair(1022, 0))
            }
            6 -> {
                getCommands().add(Pair(1024, 0))
            }
            7 -> {
                getCommands().add(Pair(1023, 0))
            }
            8 -> {
                getCommands().add(Pair(1009, 0))
                getCommands().add(Pair(4, rng.nextInt(5000, 8000)))
            }
        }
        // The move always comes last, after any turn and action. It targets the route node of the
        // chosen slot, not the slot position itself.
        getCommands().add(Pair(1029, getSlotIndices()[next]))
        return Pair(next, newDir)
    }

    /**
     * Codes below 1000 are passed to the base class unchanged. For its own codes it records id and
     * arg, clears jumping, and starts that state's animation or script. Per-frame progress for the
     * same id runs in onUpdate.
     */
    override fun setState2(state: Int, arg: Int) {
        if (this.isDebug() && DebugFlags.enabled) {
            Logger.debug("===${actor.name}.setState(${stateName(state)}, $arg)")
        }
        if (state < 1000) {
            super.setState2(state, arg)
            return
        }
        setStateId(state)
        setStateArg(arg)
        // Cleared for every own state, so only entering 1007 arms the midpoint jump event.
        jumping = false
        val skel = getSpineObject()
        when (getStateId()) {
            1000 -> {
                // If the actor already faces the requested side, no turn plays and it goes
                // straight to state 3. Otherwise it becomes visible, hides the stick and plays the
                // turn, and onUpdate flips the direction once the turn completes.
                if (arg == (Direction.sign(getFacing()) + 1) / 2) {
                    setState2(3)
                } else {
                    skel.setAlpha(1.0f)
                    updateStickVisibility(false)
                    playAnimation(0, "${getMoveMode()}/turn", false)
                }
            }
            1002 -> {
                // Variant-0 entrance: puts the actor at route node 10, facing direction 2, in run
                // mode and visible. It then chains segments so that totalDuration ends as their
                // combined length.
                val targetPos = getRouteGraph().getNode(10).getPoint()
                actor.setWorldX(targetPos.getX())
                actor.setWorldZ(targetPos.getY())
                setDirection(2)
                faceDirection()
                setMoveMode("run")
                setMaxSpeed(getRunSpeed())
                skel.setAlpha(1.0f)
                totalDuration = 0.0f
                stateTime = 0.0f
                playSegment("entrance_script/start_run")
                // 0..3 gives four run loops. The mirrored 1020 script uses 0..4, which gives five.
                for (i in 0..3) {
                    playSegment("entrance_script/run")
                }
                playSegment("entrance_script/end_run")
                for (i in 0..7) {
                    playSegment("entrance_script/walking")
                }
                playSegment("entrance_script/turn_walking_start")
                // The velocity is set so the actor covers the local-space gap from node 10 to
                // leftPoint over the chained time divided by the speed scale. Example: a gap of
                // 200 over totalDuration 10 at scale 1 gives 20 per second. Only components 0 and
                // 2 are written.
                startPosition = toLocalSpace(getRouteGraph().getNode(10).getPoint())
                val endPos = toLocalSpace(leftPoint)
                val vel = getVelocity()
                val delta = endPos.subtract(startPosition).divideAssign(totalDuration / getSpeedScale())
                vel.getComponents()[0] = delta.getX()
                vel.getComponents()[2] = delta.getY()
            }
            // Resets the timer. onUpdate leaves for state 3 once stateTime times the speed scale
            // reaches this segment's duration.
            1003 -> {
                totalDuration = 0.0f
                stateTime = 0.0f
                playSegment("entrance_script/turn_walking_passive_movement")
            }
            1004 -> {
                totalDuration = 0.0f
                stateTime = 0.0f
                // Stores the current world position, in local space, as the easing origin used by
                // onUpdate for this state.
                startPosition = toLocalSpace(Vec2(actor.getWorldX(), actor.getWorldZ()))
                playSegment("entrance_script/turn_walking_end")
                playSegment("entrance_script/turn_start_run_profile")
            }
            1005 -> {
                // STOP_RUN switches the base actor to walking and plays the run-end animation.
                startWalking()
                playAnimation(0, "run/end", false, true)
            }
            1006 -> {
                startRunning()
                playAnimation(0, "run/start", false, false)
            }
            1007 -> {
                // The 1.1 time scale speeds up the jump. The state arg becomes the horizontal
                // force in onUpdate, and jumping arms the midpoint dispatch.
                val entry = playAnimation(0, "jump/default", false, true)
                entry?.setTimeScale(1.1f)
                jumping = true
            }
            1008 -> { playAnimation(0, "idle/peeing", false, true) }
            1009 -> { playAnimation(0, "idle/seat_start", false, true) }
            1010 -> { playAnimation(0, "idle/scratching_behind_the_ear", false, true) }
            1011 -> {
                // GETUP, FRIENDS, HOWLS and LIEDOWN zero the velocity first. The other idle states
                // keep whatever velocity the actor had.
                setVelocity(Vec3(0f))
                playAnimation(0, "idle/getting_up", false, true)
            }
            1014 -> {
                setVelocity(Vec3(0f))
                playAnimation(0, "idle/be_friends", false, true)
            }
            1015 -> { playAnimation(0, "idle/digs", false, true) }
            1016 -> { playAnimation(0, "idle/digs_active", false, true) }
            1017 -> {
                setVelocity(Vec3(0f))
                playAnimation(0, "idle/howls", false, true)
            }
            1018 -> {
                setVelocity(Vec3(0f))
                playAnimation(0, "idle/lie_down", false, true)
            }
            1019 -> { playAnimation(0, "idle/walking_on_hind_legs", false, true) }
            1020 -> {
                // START1R mirrors 1002: it starts at node 11 shifted by a fixed x offset, faces
                // direction 1, and aims at rightPoint.
                val targetPos2 = getRouteGraph().getNode(11).getPoint().subtract(Vec2(213.28125f, 0.0f))
                actor.setWorldX(targetPos2.getX())
                actor.setWorldZ(targetPos2.getY())
                setDirection(1)
                faceDirection()
                setMoveMode("run")
                setMaxSpeed(getRunSpeed())
                skel.setAlpha(1.0f)
                totalDuration = 0.0f
                stateTime = 0.0f
                playSegment("entrance_script/start_run")
                for (i in 0..4) {
                    playSegment("entrance_script/run")
                }
                playSegment("entrance_script/end_run")
                for (i in 0..7) {
                    playSegment("entrance_script/walking")
                }
                playSegment("entrance_script/turn_walking_start")
                startPosition = toLocalSpace(targetPos2)
                // rightPoint is declared further down, but as a property initializer it is set
                // during construction, before any state can run.
                val endPosRight = toLocalSpace(rightPoint)
                val vel2 = getVelocity()
                val delta2 = endPosRight.subtract(startPosition).divideAssign(totalDuration / getSpeedScale())
                vel2.getComponents()[0] = delta2.getX()
                vel2.getComponents()[2] = delta2.getY()
            }
            1021 -> {
                totalDuration = 0.0f
                stateTime = 0.0f
                startPosition = toLocalSpace(Vec2(actor.getWorldX(), actor.getWorldZ()))
                playSegment("entrance_script/turn_walking_end")
                playSegment("entrance_script/turn_start_run_profile")
            }
            1022 -> { playAnimation(0, "idle/barks", false, true) }
            1023 -> { playAnimation(0, "idle/shakes_off", false, true) }
            1024 -> { playAnimation(0, "idle/sniffing", false, true) }
            // PREPARE_FOR_PLAY only sets the flag that isPrepared reports. It plays no animation.
            1025 -> { prepared = true }
            1026 -> { playAnimation(0, "walk/stay", true, false) }
            1027 -> {
                playAnimation(0, "walk/stay", true, false)
                // PUT_STICK keeps walk/stay on track 0 and plays head_stick_down on track 2. Its
                // onUpdate callback hides the stick.
                playAnimation(2, "idle/head_stick_down", true, false)
            }
            1028 -> {
                // TURN_WALK2RUN uses the same facing test as 1000. If a turn is needed, it hides
                // the stick, switches to run and plays the turn, whose completion onUpdate handles
                // together with 1000.
                if (arg == (Direction.sign(getFacing()) + 1) / 2) {
                    setState2(3)
                } else {
                    updateStickVisibility(false)
                    setMoveMode("run")
                    setMaxSpeed(getRunSpeed())
                    playAnimation(0, "walk/turn_walk_run_walk", false)
                }
            }
            // Reuses base state 1 with the node index as arg, then overwrites the stored id so
            // that onUpdate runs this class's slot-approach branch.
            1029 -> { super.setState2(1, arg); setStateId(1029) }
        }
    }

    /**
     * Records the flag and sets the Stick/stick slot's colour transform. Only the fourth of the
     * eight values changes, between 0 and 1.
     */
    private fun updateStickVisibility(visible: Boolean) {
        stickHeld = visible
        getSpineObject().setSlotColorTransform(
            "Stick/stick",
            floatArrayOf(1.0f, 1.0f, 1.0f, if (!visible) 0.0f else 1.0f, 0.0f, 0.0f, 0.0f, 0.0f)
        )
    }

    /**
     * Debug names used by the log line in setState2. Any code not listed falls back to the base
     * class's naming.
     */
    override fun stateName(state: Int): String = when (state) {
        1000 -> "TURN"
        1002 -> "START1"
        1003 -> "START2"
        1004 -> "START3"
        1005 -> "STOP_RUN"
        1006 -> "START_RUN"
        1007 -> "JUMP"
        1008 -> "PEEING"
        1009 -> "SIT"
        1010 -> "SCRATCHING"
        1011 -> "GETUP"
        1014 -> "FRIENDS"
        1015 -> "DIGS1"
        1016 -> "DIGS2"
        1017 -> "HOWLS"
        1018 -> "LIEDOWN"
        1019 -> "WALKING_ON_LEGS"
        1020 -> "START1R"
        1021 -> "START3R"
        1022 -> "BARKS"
        1023 -> "SHAKES"
        1024 -> "SNIFF"
        1025 -> "PREPARE_FOR_PLAY"
        1026 -> "STAY"
        1027 -> "PUT_STICK"
        1028 -> "TURN_WALK2RUN"
        else -> super.stateName(state)
    }

    // Movement speed driven by the animation currently playing on track 0
    override fun currentSpeed(): Float {
        // When there is no track-0 entry, the speed is zero.
        val entry = getSpineObject().state.getCurrent(0) ?: return 0f
        // Entrance segments run at a fixed 40. turn_walking_start falls linearly from 40 to 0 over
        // its track time, so halfway gives 20. shakes_off stays still until 82% of its duration,
        // then moves at walk speed. sniffing moves at 0.8 of walk speed, which is 80 with the
        // value below.
        return when (entry.animationName) {
            null -> 0f
            "entrance_script/walking" -> 40f
            "entrance_script/end_run" -> 40f
            "entrance_script/start_run" -> 40f
            "entrance_script/run" -> 40f
            "entrance_script/turn_walking_start" -> (1.0f - entry.trackTime / entry.trackDuration) * 40f
            "walk/stay" -> 0f
            "idle/shakes_off" -> if (entry.trackTime / entry.trackDuration > 0.82f) getWalkSpeed() else 0f
            "idle/sniffing" -> 0.8f * getWalkSpeed()
            "run/end" -> getWalkSpeed()
            else -> super.currentSpeed()
        }
    }

    /**
     * End target of the 1020 entrance, stepped toward in onUpdate.
     */
    private val rightPoint = Vec2(218.96875f, 410.0f)

    /**
     * Builds a random tour: STOP_RUN, then 5 to 9 steps from pickNextStep, then START_RUN and an
     * exit move, closing with command 5.
     */
    override fun fillCommands() {
        // Seeded from the clock, so tours differ between runs. The idle-action draw inside each
        // step comes from the sampler, not from this seed.
        val rng = Random(Clock.now())
        getCommands().add(Pair(1005, 0))
        var dir = 2
        // The walk always starts at slot position 1 heading in direction 2. Neither of these
        // starting values is reassigned.
        val lastIndex = 1
        val stepCount = rng.nextInt(5, 10)
        var stepIdx = lastIndex
        var stepDir = dir
        for (i in 0 until stepCount) {
            val step = pickNextStep(stepIdx, stepDir, rng)
            stepIdx = step.first
            stepDir = step.second
        }
        // When mirrored, a turn with arg 1 is queued only if the last step went lower. The exit
        // move always targets node 32.
        if (mirrored) {
            if (stepDir == 1) {
                getCommands().add(Pair(1000, 1))
            }
            getCommands().add(Pair(1006, 0))
            getCommands().add(Pair(1, 32))
        } else {
            getCommands().add(Pair(1006, 0))
            if (stepDir == 2) {
                if (stepIdx < 4) {
                    getCommands().add(Pair(1, getSlotIndices()[4]))
                }
                getCommands().add(Pair(1, 22))
            } else {
                if (stepIdx > 0) {
                    getCommands().add(Pair(1, getSlotIndices()[0]))
                }
                getCommands().add(Pair(1, 24))
            }
        }
        getCommands().add(Pair(5, 0))
    }

    /**
     * Returned by getWalkSpeed, and therefore used by run/end, sniffing and shakes_off in
     * currentSpeed.
     */
    private val walkSpeed = 100.0f

    override fun getWalkSpeed(): Float = walkSpeed

    /**
     * Returned by getRunSpeed. Run setups copy it into the max speed, so a turn velocity of a
     * quarter of it is 55.
     */
    private val maxRunSpeed = 220.0f

    override fun getRunSpeed(): Float = maxRunSpeed

    /**
     * Listeners receive one dispatch per jump, at the jump's midpoint.
     */
    fun getEventDispatcher(): Signal<Any?> = eventDispatcher

    fun isPassiveMode(): Boolean = passiveMode

    fun isPrepared(): Boolean = prepared

    /**
     * The first matching rule wins, so specific pairs take priority over the generic idle/ prefix
     * rules. For example, idle/seat to jump/default gets 0.5 rather than 0.3.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        when {
            cur == "walk/stay" && next.startsWith("walk/turn") -> return 0.3f
            cur == "walk/default" && next.startsWith("walk/turn") -> return 0f
            cur == "run/default" && next == "run/turn" -> return 0.1f
            cur == "walk/default" && next.startsWith("walk/stay") -> return 0.3f
            cur == "walk/stay" && next.startsWith("walk/default") -> return 0.6f
            cur == "idle/sniffing" && next == "walk/default" -> return 0.1f
            cur == "idle/seat" && next == "jump/default" -> return 0.5f
            cur.startsWith("idle/") && next == "jump/default" -> return 0.3f
            cur.startsWith("idle/") && next == "run/start" -> return 0.3f
            cur.startsWith("idle/") && next == "walk/default" -> return 0.7f
            cur == "jump/default" && next == "run/end" -> return 0.2f
            // head_stick must come before the general idle/head_ rule, which would otherwise give
            // it 0.5.
            next.startsWith("idle/head_stick") -> return 0f
            next.startsWith("idle/tail_") -> return 0.5f
            next.startsWith("idle/head_") -> return 0.5f
            else -> return super.getMixDuration(cur, next)
        }
    }

    override fun onStart() {
        // Alpha 0 keeps the dog invisible until state 1002 or 1020, or state 1000 when it plays a
        // turn, sets it back to 1.
        getSpineObject().setAlpha(0.0f)
        addAttachment("Stick/stick", "Stick/stick", 0.0f, 0.3f / actor.getScale(), -20.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, "stick")
        when (variant) {
            // Left-hand scripted entrance: START1, START2, START3.
            0 -> {
                getCommands().add(Pair(1002, 0))
                getCommands().add(Pair(1003, 0))
                getCommands().add(Pair(1004, 0))
            }
            // Right-hand scripted entrance (START1R, START2, START3R), followed by a move to node
            // 5 and a turn with arg 1.
            1 -> {
                getCommands().add(Pair(1020, 0))
                getCommands().add(Pair(1003, 0))
                getCommands().add(Pair(1021, 0))
                getCommands().add(Pair(1029, 5))
                getCommands().add(Pair(1000, 1))
            }
            2 -> {
                // Places the actor at node 24's depth, at the viewport's right edge converted to
                // skeleton-local x and then 100 further right. The max keeps it no further left
                // than node 0. It then runs in direction 1 to node 5.
                val boundsPoint = Point2(getLandscape().getViewport().bounds.getWidth(), 0.0f)
                val startPos = getRouteGraph().getNode(0).getPoint()
                actor.setWorldZ(getRouteGraph().getNode(24).getPoint().getY())
                val localPos = getSkeletonContainer().globalToLocal(boundsPoint, boundsPoint)
                actor.setScreenX(localPos.x)
                actor.setWorldX(actor.getWorldX() + 100.0f)
                actor.setWorldX(Math.max(actor.getWorldX(), startPos.getX()))
                setDirection(1)
                faceDirection()
                setMoveMode("run")
                setMaxSpeed(getRunSpeed())
                getCommands().add(Pair(1029, 5))
                getCommands().add(Pair(1000, 1))
            }
            3 -> {
                // Mirror of variant 2 from the left edge: 100 further left, but no further right
                // than node 1. It runs to the last slot, turns, runs to the first slot, and turns
                // again.
                val boundsPoint = Point2(0.0f, 0.0f)
                val endPos = getRouteGraph().getNode(1).getPoint()
                actor.setWorldZ(getRouteGraph().getNode(24).getPoint().getY())
                val localPos = getSkeletonContainer().globalToLocal(boundsPoint, boundsPoint)
                actor.setScreenX(localPos.x)
                actor.setWorldX(actor.getWorldX() - 100.0f)
                actor.setWorldX(Math.min(actor.getWorldX(), endPos.getX()))
                setDirection(2)
                faceDirection()
                setMoveMode("run")
                setMaxSpeed(getRunSpeed())
                getCommands().add(Pair(1029, getSlotIndices().last()))
                getCommands().add(Pair(1000, 0))
                getCommands().add(Pair(1029, getSlotIndices().first()))
                getCommands().add(Pair(1000, 1))
            }
            4 -> {
                // mirrored is set first so that getSlotIndices returns the second set for the
                // placement below: node 11 for the clamp, node 31 for depth, and node 15 as the
                // target.
                mirrored = true
                val boundsPoint = Point2(getLandscape().getViewport().bounds.getWidth(), 0.0f)
                val startPos = getRouteGraph().getNode(getSlotIndices()[1]).getPoint()
                actor.setWorldZ(getRouteGraph().getNode(getSlotIndices()[4]).getPoint().getY())
                val localPos = getSkeletonContainer().globalToLocal(boundsPoint, boundsPoint)
                actor.setScreenX(localPos.x)
                actor.setWorldX(actor.getWorldX() + 100.0f)
                actor.setWorldX(Math.max(actor.getWorldX(), startPos.getX()))
                setDirection(1)
                faceDirection()
                setMoveMode("run")
                setMaxSpeed(getRunSpeed())
                getCommands().add(Pair(1029, getSlotIndices()[0]))
                getCommands().add(Pair(1000, 1))
            }
        }
        // The base start runs last, after the queue already holds the entrance commands.
        super.onStart()
    }

    /**
     * Runs the base update first, then advances the current own state. dt is scaled by 0.001 into
     * seconds.
     */
    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val deltaSec = dt * 0.001f
        val skel = getSpineObject()
        when (getStateId()) {
            1020 -> {
                // Steps toward rightPoint along a direction clamped to at most unit length, scaled
                // by currentSpeed times dt. Example: 40 × 0.016 moves 0.64 per 16 ms frame. It
                // leaves once the track-0 chain completes.
                val diff = rightPoint.subtract(getSpinePos())
                diff.clampLength(1.0f)
                val step = diff.scale(deltaSec * currentSpeed())
                actor.setWorldX(actor.getWorldX() + step.getX())
                actor.setWorldZ(actor.getWorldZ() + step.getY())
                val anim = getTrackEntries()[0]
                if (anim == null || anim.isComplete()) {
                    setState2(3)
                }
            }
            1021 -> {
                // Eases from startPosition toward node 23. Progress is elapsed time times speed
                // scale divided by totalDuration, clamped to 0..1. x uses progress^1.9 and y uses
                // progress squared, so at 0.5 the factors are about 0.268 and 0.25. Components 0
                // and 2 of isoToScreen become world x and z.
                stateTime += deltaSec
                val elapsed = stateTime
                val speed = getSpeedScale()
                val progress = Math.min(Math.max(elapsed * speed / totalDuration, 0.0f), 1.0f)
                val target = toLocalSpace(getRouteGraph().getNode(23).getPoint())
                var t = progress
                val origin = startPosition
                val ox = origin.getX()
                val oy = origin.getY()
                val ease = Math.pow(t.toDouble(), 1.9f.toDouble()).toFloat()
                val lerpY = t * t
                val screenPos = isoToScreen(Vec2(
                    ox + (target.getX() - ox) * ease,
                    oy + (target.getY() - oy) * lerpY
                ))
                val pos = Vec2(screenPos.getComponents()[0], screenPos.getComponents()[2])
                actor.setWorldX(pos.getX())
                actor.setWorldZ(pos.getY())
                // At full progress the actor switches to state 3 facing direction 1 and leaves
                // with an x velocity of -140.
                if (progress >= 1.0f) {
                    setState2(3)
                    setDirection(1)
                    setVelocity(Vec3(-140.0f, 0.0f, 0.0f))
                }
            }
            1002 -> {
                // Same stepping as the 1020 branch, aimed at leftPoint.
                val diff = leftPoint.subtract(getSpinePos())
                diff.clampLength(1.0f)
                val step = diff.scale(deltaSec * currentSpeed())
                actor.setWorldX(actor.getWorldX() + step.getX())
                actor.setWorldZ(actor.getWorldZ() + step.getY())
                val anim = getTrackEntries()[0]
                if (anim == null || anim.isComplete()) {
                    setState2(3)
                }
            }
            1003 -> {
                // Only the timer advances here. There is no movement, just the exit at full
                // progress.
                stateTime += deltaSec
                val elapsed = stateTime
                val speed = getSpeedScale()
                val progress = Math.min(Math.max(elapsed * speed / totalDuration, 0.0f), 1.0f)
                if (progress >= 1.0f) {
                    setState2(3)
                }
            }
            1004 -> {
                stateTime += deltaSec
                val elapsed = stateTime
                val speed = getSpeedScale()
                val progress = Math.min(Math.max(elapsed * speed / totalDuration, 0.0f), 1.0f)
                // Same easing as the 1021 branch, toward node 0. It finishes facing direction 2
                // with an x velocity of +140.
                val target = toLocalSpace(getRouteGraph().getNode(0).getPoint())
                var t = progress
                val origin = startPosition
                val ox = origin.getX()
                val oy = origin.getY()
                val ease = Math.pow(t.toDouble(), 1.9f.toDouble()).toFloat()
                val lerpY = t * t
                val screenPos = isoToScreen(Vec2(
                    ox + (target.getX() - ox) * ease,
                    oy + (target.getY() - oy) * lerpY
                ))
                val pos = Vec2(screenPos.getComponents()[0], screenPos.getComponents()[2])
                actor.setWorldX(pos.getX())
                actor.setWorldZ(pos.getY())
                if (progress >= 1.0f) {
                    setState2(3)
                    setDirection(2)
                    setVelocity(Vec3(140.0f, 0.0f, 0.0f))
                }
            }
            // Turns wait until track 0 finishes. Then they flip the direction, set the velocity to
            // a quarter of max speed along the facing, enter state 3, and update the skeleton with
            // a zero time step.
            1000, 1028 -> {
                val anim = getTrackEntries()[0]
                if (anim != null && !anim.isComplete()) {
                    return
                }
                setDirection(Direction.opposite(getFacing()))
                setVelocity(Vec3(getMaxSpeed() * 0.25f * Direction.sign(getFacing()), 0.0f, 0.0f))
                faceDirection()
                setState2(3)
                skel.update(0.0f)
            }
            1029 -> {
                // proj is the spine position's projection onto the segment from the current
                // position to the target (node plus offset), as a fraction of that segment. A
                // value of 1 or more means the target line has been passed. Example: segment
                // (100,0) and spine offset (50,0) give 0.5.
                val skelPos = getSpinePos()
                val slotPos = getRouteGraph().getNode(getCurrentCmd().second).getPoint().add(getTargetOffset())
                val toSlot = slotPos.subtract(getCurrentPos())
                val dot1 = toSlot.dot(skelPos.subtract(getCurrentPos()))
                val dot2 = toSlot.dot(toSlot)
                val proj = dot1 / dot2
                val headAnim = getTrackAnims()[2]
                val isIdleAnim = headAnim == "idle/head_1" ||
                    headAnim == "idle/head_3" ||
                    headAnim == "idle/head_4" ||
                    headAnim == "idle/head_5" ||
                    headAnim == "idle/head_back_7" ||
                    headAnim == "idle/head_back_8"
                // The slot is only left once such a head animation has finished
                val idleAnimPlaying = if (isIdleAnim) {
                    val entry = getTrackEntries()[2]
                    entry != null && !entry.isComplete()
                } else {
                    false
                }
                val distSq = toSlot.lengthSquared()
                val reachedByProj = proj >= 1.0f
                // A segment with squared length under 1e-6 counts as reached on its own, whatever
                // proj is.
                val reachedByDist = distSq < 1.0E-6f
                // When the target is reached and none of the listed head animations is still
                // running, the command is reported finished with its node index and the actor goes
                // to state 3.
                if ((reachedByProj || reachedByDist) && !idleAnimPlaying) {
                    onCmdFinished(getCurrentCmd().second)
                    setState2(3)
                } else {
                    var vel: Vec2
                    // If the target is reached while a listed head animation still runs, that
                    // animation plays at triple speed. Meanwhile the actor keeps moving along the
                    // segment's x only, since the y component is zeroed before normalising.
                    if ((reachedByProj || reachedByDist) && idleAnimPlaying) {
                        val animEntry = getTrackEntries()[2]
                        if (animEntry != null) {
                            animEntry.setTimeScale(3.0f)
                        }
                        vel = toSlot.mulComponents(Vec2(1.0f, 0.0f)).normalized()
                    } else {
                        vel = slotPos.subtract(skelPos).normalized()
                    }
                    vel = vel.scale(currentSpeed())
                    // Otherwise the actor heads straight from the spine position to the target at
                    // currentSpeed. The integration uses the configured mix time and dt.
                    integrateMotion(Vec3(vel.getX(), 0f, vel.getY()), getMixTime(), deltaSec)
                }
            }
            // These states only advance track 0 through the base simpleStateUpdate.
            1005, 1006, 1008, 1009, 1010, 1011, 1014, 1015, 1016, 1017, 1018, 1019, 1022, 1023, 1024, 1026 -> {
                simpleStateUpdate(0, deltaSec)
            }
            1007 -> {
                // The state arg is used as a horizontal force, positive when facing 2 and negative
                // otherwise. Example: arg 150 while facing 1 pushes with -150.
                val dir = if (getFacing() != 2) -1.0f else 1.0f
                applyForce(Vec2(getStateArg() * dir, 0.0f), 2.0f, deltaSec)
                val anim = getTrackEntries()[0]
                // With no track-0 entry, the state ends before the entry would be read.
                if (anim == null) {
                    setState2(3)
                    return
                }
                if (anim.isComplete()) {
                    setState2(3)
                }
                val animEntry = skel.state.getCurrent(0)
                // The first frame past half the track time dispatches the event once, disarms the
                // jump, and shows the stick.
                if (animEntry?.animationName == "jump/default" && jumping) {
                    val progress = animEntry.trackTime / animEntry.trackDuration
                    if (progress >= 0.5f) {
                        eventDispatcher.dispatch()
                        jumping = false
                        updateStickVisibility(true)
                    }
                }
            }
            1027 -> {
                // When track 2 finishes, the callback hides the stick.
                simpleStateUpdate(2, deltaSec) {
                    updateStickVisibility(false)
                }
            }
        }
    }

    /**
     * Does nothing outside passive mode. Otherwise it leaves passive mode, hides the stick, drops
     * every queued command and returns to state 3.
     */
    fun cancelPassiveMode() {
        if (!passiveMode) {
            return
        }
        passiveMode = false
        updateStickVisibility(false)
        getCommands().clear()
        setState2(3)
    }

    fun queueIdleSequence() {
        val rng = Random.Default
        // A single noise value in [0,1) sets both arguments: 1500 + 200·noise for command 4, and
        // 200 − 100·noise for the jump force. Noise 0.5 gives 1600 and 150, so a larger first
        // value pairs with a weaker jump.
        val noise = rng.nextFloat()
        getCommands().clear()
        getCommands().add(Pair(4, (200 * noise).toInt() + 1500))
        getCommands().add(Pair(1007, (-100 * noise).toInt() + 200))
        getCommands().add(Pair(1005, 0))
        setState2(3)
    }

    /**
     * Appends to the queue without clearing it. toIndex is used directly as a route node index,
     * not as a slot position.
     */
    fun queuePassiveMovement(fromIndex: Int, toIndex: Int) {
        passiveMode = true
        prepared = false
        getCommands().add(Pair(1029, toIndex))
    }

    /**
     * Replaces the queue with START_RUN, a move to node index, a turn, STOP_RUN and SIT, ending in
     * PREPARE_FOR_PLAY. That final step sets prepared, so isPrepared turns true only after the
     * whole sequence has played.
     */
    fun startPassiveSequence(index: Int) {
        passiveMode = true
        prepared = false
        getCommands().clear()
        getCommands().add(Pair(1006, 0))
        getCommands().add(Pair(1029, index))
        getCommands().add(Pair(1000, 1))
        getCommands().add(Pair(1005, 0))
        getCommands().add(Pair(1009, 0))
        getCommands().add(Pair(1025, 0))
        setState2(3)
    }

    /**
     * Acts only while the stick is shown. It replaces the queue with STAY and PUT_STICK, then
     * either a detour to detourIndex with a turn and START_RUN, or a single TURN_WALK2RUN. It ends
     * with the same tail as startPassiveSequence toward index. passiveMode is left unchanged.
     */
    fun bringStick(index: Int, detourIndex: Int) {
        if (stickHeld) {
            getCommands().clear()
            getCommands().add(Pair(1026, 0))
            getCommands().add(Pair(1027, 0))
            if (coinFlip.flip()) {
                getCommands().add(Pair(1029, detourIndex))
                getCommands().add(Pair(1000, 0))
                getCommands().add(Pair(1006, 0))
            } else {
                getCommands().add(Pair(1028, 0))
            }
            getCommands().add(Pair(1029, index))
            getCommands().add(Pair(1000, 1))
            getCommands().add(Pair(1005, 0))
            getCommands().add(Pair(1009, 0))
            getCommands().add(Pair(1025, 0))
            setState2(3)
        }
    }

    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, force: Boolean, addMode: Boolean): SpineTrackEntry? {
        val prevEntry = getTrackEntries()[0]
        val entry = super.playAnimation(trackIndex, name, loop, force, addMode)
        // Only a new track-0 entry triggers layer selection. Nested calls on tracks 1 and 2 return
        // here, which stops the recursion.
        if (trackIndex != 0 || prevEntry == getTrackEntries()[0]) {
            return entry
        }
        val rng = Random.Default
        // In passive mode the tail is always tail_happy at normal speed. Otherwise one of three
        // tails is picked uniformly, with tail_happy slowed to a time scale between 0.4 and 0.6.
        val t0Idle = if (passiveMode) Pair("idle/tail_happy", 1.0f) else {
            listOf(
                Pair("idle/tail_1", 1.0f),
                Pair("idle/tail_2", 1.0f),
                Pair("idle/tail_happy", 0.4f + (rng.nextFloat() * 0.2f))
            ).random(rng)
        }
        // Holding the stick forces the looping head_stick. Passive mode picks from three heads and
        // normal mode from nine, all non-looping.
        val t2Idle = if (stickHeld) {
            Pair("idle/head_stick", true)
        } else if (passiveMode) {
            listOf(
                "idle/head_2" to false,
                "idle/head_barks" to false,
                "idle/head_breath" to false
            ).random(Random.Default)
        } else {
            listOf(
                "idle/head_1" to false,
                "idle/head_2" to false,
                "idle/head_3" to false,
                "idle/head_4" to false,
                "idle/head_5" to false,
                "idle/head_back_7" to false,
                "idle/head_back_8" to false,
                "idle/head_barks" to false,
                "idle/head_breath" to false
            ).random(Random.Default)
        }
        when {
            // Locomotion loops get both layers, and the tail's time scale is applied to its entry
            // after it starts.
            setOf("walk/default", "run/default", "walk/stay").contains(getTrackAnims()[0]) -> {
                playAnimation(1, t0Idle.first, true, false, addMode)
                playAnimation(2, t2Idle.first, t2Idle.second, false)
                val t0Entry = getTrackEntries()[1]
                if (t0Entry != null) {
                    t0Entry.setTimeScale(t0Idle.second)
                }
            }
            // On run start or end, the head choice is played on track 1 only while the stick is
            // held. Otherwise both layers are left as they are.
            setOf("run/start", "run/end").contains(getTrackAnims()[0]) -> {
                if (stickHeld) {
                    playAnimation(1, t2Idle.first, t2Idle.second, false)
                }
            }
            // Idle animations keep a tail layer, and the head layer fades out over 0.3.
            getTrackAnims()[0].startsWith("idle/") -> {
                playAnimation(1, t0Idle.first, true, false, addMode)
                stopAnimation(2, 0.3f)
                val t0Entry = getTrackEntries()[1]
                if (t0Entry != null) {
                    t0Entry.setTimeScale(t0Idle.second)
                }
            }
            // A jump fades out both layers. Walk turns fade the tail over 0.35 and stop the head,
            // run/turn stops both, and every other animation stops only the head.
            getTrackAnims()[0] == "jump/default" -> {
                stopAnimation(1, 0.2f)
                stopAnimation(2, 0.1f)
            }
            getTrackAnims()[0].startsWith("walk/turn") -> {
                stopAnimation(1, 0.35f)
                stopAnimation(2)
            }
            getTrackAnims()[0] == "run/turn" -> {
                stopAnimation(1)
                stopAnimation(2)
            }
            else -> {
                stopAnimation(2)
            }
        }
        return entry
    }

    companion object
}
