/*
 * Drives a horse actor that walks, runs, turns, grazes and kicks on a route graph, with its own
 * animation states layered over the shared walking behaviour. Entry placement and an initial
 * command queue come from the variant number in onStart, and later commands are picked at random
 * by fillCommands. Track 0 carries locomotion, while tracks 1 and 2 carry tail and mane or head
 * overlays timed by updateIdleTimers. Every change of the track 0 animation goes through
 * playAnimation, which starts or clears those overlay timers. A cart or sleigh actor, once added,
 * is moved each frame to follow the horse and is torn down in dispose.
 */
package grandpa

import app.landscape3.WalkingActor
import app.actor.DeferredBodyActor
import core.Clock
import core.DebugFlags
import core.Direction
import core.Logger
import app.gfx.Vec2
import rs.lib.mp.pixi.Point2
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import sampling.WeightedSampler
import app.landscape.spine.SpineBodyController
import yo.nativeland.village2.grandpa.ScriptGrandpaController
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import kotlin.random.nextInt

class GrandpaHorseActor(skeletonCreature: DeferredBodyActor, private var variant: Int): WalkingActor(skeletonCreature) {

    companion object {
        /**
         * Used only for the tail overlay delay in seconds: the start plus a whole number below the
         * span, so 8 to 11.
         */
        private val WALK_RANGE = 8f..12f

        /**
         * State ids start at 1000 so setState2 can tell them from the parent's ids, which are all
         * below 1000 and are passed up unchanged.
         */
        private const val TURN = 1000
        private const val WALK_STEP1 = 1002
        private const val WALK_STEP2 = 1003
        private const val WALK_PASTURE_STOP = 1005
        private const val KICKS = 1006
        private const val WAVING = 1007
    }
    /**
     * Time is a Clock.now() timestamp in milliseconds, with 0 meaning the timer is stopped; value
     * is a delay in seconds.
     */
    class TimedValue(var value: Float, var time: Long)

    private var skeletonCreature: DeferredBodyActor? = null

    /** The cart or sleigh that follows the horse, once its setup has added it. */
    internal fun setSkeletonCreature(value: DeferredBodyActor?) {
        skeletonCreature = value
    }
    private val walkSpeed = 140f
    private val runSpeed = 600f

    override fun getWalkSpeed(): Float = walkSpeed

    override fun getRunSpeed(): Float = runSpeed
    private val isWinter = variant == 6

    /**
     * Resolved once, at construction, from the child named "grandpa" in the skeleton container.
     */
    private val scriptController = findGrandpa()?.script as ScriptGrandpaController

    private fun findGrandpa(): DeferredBodyActor? {
        return skeletonContainer.getChildByNameOrNull("grandpa") as? DeferredBodyActor
    }

    private fun findSpineObject(): SpineObject? {
        return findGrandpa()?.body?.displayObject as? SpineObject
    }

    /**
     * Variants 2 to 5 count as pasture season; in that season fillCommands adds nothing and the
     * mane or head overlay never plays.
     */
    private fun isPastureSeason(): Boolean {
        return variant in 2 until 6
    }

    // [0] drives the tail track, [1] drives the mane/head track
    private var timers = arrayOf(TimedValue(0f, 0L), TimedValue(0f, 0L))

    /**
     * Route node ids for random walks and for entry placement, where the order matters: entries
     * from the right use the first and second ids, entries from the left the last and second to
     * last.
     */
    private val actionIds: Array<Int> = if (isWinter) {
        arrayOf(
            15,
            29,
            30,
            31,
            37,
            38,
            39
        )
    } else {
        arrayOf(
            5,
            0,
            23,
            1,
            21
        )
    }

    /**
     * Index 0 and 1 are the two step animations on track 0; index 2 is the grazing overlay, which
     * updateIdleTimers plays on track 2 while a step animation runs.
     */
    private val stepAnimations = arrayOf(
        "pasture/default_1_step",
        "pasture/default_2_step",
        "pasture/default_head_pinching_grass"
    )

    init {
        setTrackCount(2)
        setSpeedScale(1f)
        setStepLength(1f)
        setStepMax(1f)
        setMixTime(4f)
    }

    /**
     * Takes a track number rather than a timer index, so resetTimer(2) resets timers[1].
     * Backdating by one second with a zero delay makes the overlay fire as soon as a second has
     * passed beyond its current animation's length.
     */
    private fun resetTimer(i: Int) {
        timers[i - 1].time = Clock.now() - 1000
        timers[i - 1].value = 0f
    }

    /**
     * Mode 0 starts any stopped timer, mode 1 clears both overlay tracks and stops the timers, and
     * mode 2 is the per-frame check that plays an overlay when it is due.
     */
    private fun updateIdleTimers(i: Int) {
        when (i) {
            0 -> {
                // A timer that is already running is left alone, so switching between locomotion
                // animations does not delay the next overlay.
                if (timers[0].time == 0L) {
                    timers[0].time = Clock.now()
                    // whole seconds above the range start
                    timers[0].value = WALK_RANGE.start + ((WALK_RANGE.endInclusive - WALK_RANGE.start) * random.nextFloat()).toInt()
                }
                if (timers[1].time == 0L) {
                    timers[1].time = Clock.now()
                    // The first mane or head delay is 1 to 3 seconds; after each play it becomes 2
                    // to 4 seconds.
                    timers[1].value = (1f + 2f * Random.nextFloat())
                }
            }
            1 -> {
                timers.indices.forEach {
                    clearTrack(it + 1, 0.2f)
                    timers[it].time = 0L
                }
            }
            2 -> {
                val c = Clock.now()
                timers.indices.forEach {
                    val timer = timers[it]
                    if (timer.time != 0L) {
                        val current = trackEntries[it + 1]
                        // The wait is counted from the timer's start minus the length of the
                        // overlay now on that track. For example, 12 s elapsed minus a 2 s tail
                        // clip gives 10 s, which is above a delay of 9 and so fires.
                        val duration = if (current == null) 0f else current.animationEnd - current.animationStart
                        val d = (c - timer.time) * 0.001f
                        val wait = d - duration
                        if (wait > timer.value) {
                            if (it == 0) {
                                playAnimation(
                                    it + 1, listOf(
                                        "idle/tail", "idle/tail_1", "idle/tail_2", "idle/tail_3"
                                    ).random(Random), false, false
                                )
                                timer.value = WALK_RANGE.start + ((WALK_RANGE.endInclusive - WALK_RANGE.start) * random.nextFloat()).toInt()
                            } else if (it == 1) {
                                if (!isPastureSeason()) {
                                    // The choice of overlay depends on what track 0 is playing:
                                    // only the mane while running, grazing while stepping, and
                                    // otherwise the mane or a neigh.
                                    val s = trackAnims[0]
                                    if (s == "run/default") {
                                        playAnimation(
                                            it + 1, listOf(
                                                "idle/waving_mane")
                                            .random(Random), false, false
                                        )
                                    }
                                    else if (s == stepAnimations[0] || s == stepAnimations[1]) {
                                        playAnimation(
                                            it + 1,
                                            stepAnimations[2],
                                            true,
                                            false
                                        )
                                    }
                                    else {
                                        playAnimation(
                                            it + 1, listOf(
                                                "idle/waving_mane", "idle/head_neighs"
                                            ).random(Random), false, false
                                        )
                                    }
                                }
                                timer.value = (2f + 2f * Random.nextFloat())
                            }
                            // The timer restarts even in pasture season, when nothing was played.
                            timer.time = Clock.now()
                        }
                    }
                }
            }
        }
    }


    override fun currentSpeed(): Float
        {
            // Speed is read from the phase of the track 0 animation, and an empty track or an
            // unnamed animation gives 0.
            return spineObject.state.getCurrent(0)?.let { curEntry->
                curEntry.animationName?.let { curAnim->
                    val trackTime = curEntry.trackTime
                    val duration = curEntry.trackDuration
                    val ratio = trackTime/duration
                    if (curAnim == "run/end") {
                        // For run/end, the first ~21% of the clip moves at run speed and the
                        // middle at walk speed, and the horse stands still after ~79%; at ratio
                        // 0.5 the speed is 140.
                        if (ratio < 0.20731707f) {
                            runSpeed
                        } else if (ratio < 0.79268295f) {
                            walkSpeed
                        } else {
                            0f
                        }
                    } else if (curAnim in setOf(stepAnimations[0], stepAnimations [1])) {
                        // Step clips move at half walk speed, 70, for their first 80% and then
                        // stop.
                        if (ratio < 0.8f) {
                            walkSpeed * 0.5f
                        } else {
                            0f
                        }
                    } else {
                        super.currentSpeed()
                    }
                } ?: 0f
            } ?: 0f
        }
    override fun setState2(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) Logger.log( "===${actor.name}.setState(${stateName(state)}, $arg)")
        if (state < 1000) {
            super.setState2(state, arg)
            return
        }
        // Custom states are stored without calling the parent, so the parent's handling of those
        // states does not run.
        stateId = state
        stateArg = arg
        when (state) {
            TURN -> {
                // Alpha is set back to 1 here because onStart hides the horse with alpha 0.
                spineObject.alpha = 1f
                prepareTurn()
                playAnimation(0, "${moveMode}/turn", false)
            }
            WALK_STEP1 -> {
                playAnimation(0, stepAnimations[0], false)
                // Resets the mane or head timer so grazing can start about a second after the step
                // clip's length.
                resetTimer(2)
            }
            WALK_STEP2 -> {
                playAnimation(0, stepAnimations[1], false)
            }
            WALK_PASTURE_STOP -> {
                playAnimation(2, "idle/head_up", false)
            }
            KICKS -> {
                playAnimation(0, "idle/kicks", false)
                // One play plus arg queued repeats, so arg 2 kicks three times.
                for (i in 1..arg) {
                    playAnimation(0, "idle/kicks", false, true)
                }
            }
            WAVING -> {
                playAnimation(0, "idle/waving_mane", false)
            }
        }
    }

    /**
     * A smoothstep bump 25 units high centred at x = -1000 that falls to 0 at 530 units either
     * side. At x = -735, t = 0.5 and h = 0.75, giving 0.5625 × 1.5 × 25 ≈ 21.1.
     */
    override fun getGroundHeight(pos: Vec2): Float {
        val x2 = pos.x + 1000
        val t = x2/530f
        val h = 1f - t*t
        val h1 = max(h, 0f)
        return h1*h1*(3f - h1*2f)*25
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // The first matching rule wins, so walk/default to walk/turn gets 0.2 rather than the
        // general 0.35 for walk/turn further down.
        return when {
            cur == "walk/default" && next == "walk/turn" -> 0.2f
            cur == "walk/default" && next == "walk/end" -> 0.1f
            cur == stepAnimations[2] || next == stepAnimations[2] -> 0.8f
            cur == "walk/default" && next.startsWith("idle/") -> 0.25f
            cur == "run/default" && next == "run/turn" -> 0.5f
            cur == "run/default" && next == "run/end" -> 0.25f
            cur == "run/end" && next == stepAnimations[0] -> 0.4f
            next == stepAnimations[0] -> 0.2f
            next == "idle/kicks" -> 0.2f
            next == "walk/turn" -> 0.35f
            else -> super.getMixDuration(cur, next)
        }
    }

    override fun dispose() {
        super.dispose()
        // Mode 1 clears the overlay tracks and stops both timers before the cart or sleigh is
        // removed.
        updateIdleTimers(1)
        skeletonCreature?.let { skeleton->
            (findGrandpa()?.script as? ScriptGrandpaController)?.setPaused(false)
            (skeleton.body as SpineBodyController).spineObject.removeSkeletonFromSlot("Grandpa")
            skeletonContainer.removeChild(skeleton)
            skeleton.dispose()
        }
    }
    override fun fillCommands() {
        // In pasture season no commands are added here, so the horse acts only on the queue that
        // onStart built.
        if (isPastureSeason()) return
        // After 120 units of age the horse turns if its direction is 1 and queues a fixed exit
        // sequence, whose arguments depend on whether the variant is winter, in place of a random
        // choice.
        if (age > 120f) {
            if (direction == 1) commands.add(TURN to 1)
            commands.add(9 to 0)
            if (isWinter) commands.add(14 to 32)
            else commands.add(14 to 22)
            commands.add(5 to 0)
            return
        }
        // Choices 0, 1 and 2 are weighted 2:1:1, so a route walk is picked about half the time.
        val command = WeightedSampler(
            arrayOf(
                2f to 0,
                1f to 1,
                1f to 2
            )
        ).next()
        when (command) {
            0 -> {
                val currentId = routeGraph.findClosestNode(currentPoint, actionIds.toList())
                var nextId = currentId
                // Redraws until the target differs from the nearest node; if the nearest node is
                // not in actionIds, the first draw is accepted.
                while (nextId == currentId)
                    nextId = actionIds.random(Random)
                addRouteSegments(currentId, nextId)
                commands.add(7 to 0)
            }
            1 -> {
                // Queues 7 pairs of step animations, each followed by command 4 with an argument
                // drawn from 2000 until 10000, which makes 28 commands before the final head-up.
                repeat(7) {
                    commands.add(WALK_STEP1 to 0)
                    commands.add(4 to random.nextInt(2000, 10000))
                    commands.add(WALK_STEP2 to 0)
                    commands.add(4 to random.nextInt(2000, 10000))
                }
                commands.add(WALK_PASTURE_STOP to 0)
            }

            2 -> {
                commands.add(KICKS to random.nextInt(1..3))
            }
        }
    }

    override fun onStart() {
        // Clears any queue from an earlier run, because every branch below builds a new opening
        // sequence.
        commands.clear()
        val scriptController = scriptController
        spineObject.alpha = 0f
        setMaxSpeed(walkSpeed)
        if (variant in 2 until 6) {
            // Outside a waiting script, pasture variants fall back to plain entries: 2 and 4
            // become 0 (from the right), and 3 and 5 become 1 (from the left).
            if (!scriptController.isWaitingScript()) variant %= 2
        }
        when (variant) {
            0 -> {
                // Starts at the right screen edge converted to local x, then 100 units further
                // out, but never left of the first target node.
                val verge = Point2(landscape.view.stage.width.toFloat(), 0f)
                val target = routeGraph.getNode(actionIds[1]).position
                actor.worldZ = routeGraph.getNode(actionIds.first()).position.z
                actor.screenX = skeletonContainer.globalToLocal(verge, verge).x
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, target.x)
                direction = 1
                startWalking()
                commands.add(9 to 0)
                commands.add(1 to actionIds[1])
                commands.add(7 to 0)
                commands.add(8 to 0)
            }
            1 -> {
                val verge = Point2(0f, 0f)
                val target = routeGraph.getNode(actionIds[actionIds.size - 2]).position
                actor.worldZ = routeGraph.getNode(actionIds.last()).position.z
                actor.screenX = skeletonContainer.globalToLocal(verge, verge).x
                actor.worldX -= 100f
                actor.worldX = min(actor.worldX, target.x)
                direction = 2
                startWalking()
                commands.add(9 to 0)
                commands.add(1 to actionIds[actionIds.size-2])
                commands.add(7 to 0)
                commands.add(8 to 0)
            }
            2, 4 -> {
                val verge = Point2(0f, 0f)
                val target = routeGraph.getNode(1).position
                // Pasture entries use fixed node ids rather than actionIds. The branch for 2 and 4
                // enters from the left towards node 22, and the branch for 3 and 5 enters from the
                // right towards node 24, with command 12 arguments of opposite sign.
                actor.worldZ = routeGraph.getNode(24).position.z
                actor.screenX = skeletonContainer.globalToLocal(verge, verge).x
                actor.worldX -= 100f
                actor.worldX = min(actor.worldX, target.x)
                direction = 2
                startWalking()
                addRouteToNode(22)
                commands.add(12 to 150)
                commands.add(11 to 22)
                commands.add(5 to 0)
            }
            3, 5 -> {
                val verge = Point2(landscape.view.stage.width.toFloat(), 0f)
                val target = routeGraph.getNode(1).position
                actor.worldZ = routeGraph.getNode(24).position.z
                actor.screenX = skeletonContainer.globalToLocal(verge, verge).x
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, target.x)
                direction = 1
                startWalking()
                addRouteToNode(24)
                commands.add(12 to -150)
                commands.add(11 to 24)
                commands.add(5 to 0)
            }
            6 -> {
                val verge = Point2(landscape.view.stage.width.toFloat(), 0f)
                val target = routeGraph.getNode(actionIds[1]).position
                actor.worldZ = routeGraph.getNode(actionIds.first()).position.z
                actor.screenX = skeletonContainer.globalToLocal(verge, verge).x
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, target.x)
                direction = 1
                startWalking()
                commands.add(9 to 0)
                // The winter entry queues node 36 directly, although its placement uses actionIds
                // like variant 0.
                commands.add(1 to 36)
                commands.add(7 to 0)
                commands.add(8 to 0)
                commands.add(6 to 0)
            }
        }
        // The parent's onStart runs only after the queue and position are set.
        super.onStart()
        startWalking()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val ddt = dt * 0.001f
        when (stateId) {
            1 -> {
                updateIdleTimers(2)
            }
            4 -> {
                applyForce(Vec2(0f), 6f, ddt)
                updateIdleTimers(2)
            }
            TURN -> {
                applyForce(Vec2(0f), 4f, ddt)
                // A missing track 0 entry counts as complete, so the turn cannot stall without an
                // animation.
                if (trackEntries[0]?.isComplete != false) {
                    direction = Direction.reverse(direction)
                    startWalking()
                    // Reverses direction only once the turn clip ends, then switches to parent
                    // state 3.
                    setState2(3)
                }
            }
            WALK_STEP1, WALK_STEP2 -> {
                simpleStateUpdate(0, ddt)
                updateIdleTimers(2)
            }
            WALK_PASTURE_STOP -> {
                simpleStateUpdate(2, ddt)
            }
            KICKS -> {
                simpleStateUpdate(0, ddt)
            }
            WAVING -> {
                simpleStateUpdate(0, ddt)
            }
        }
        // The vehicle copies the horse's position and direction each frame, with worldZ one lower,
        // and its track 0 time is set to the horse's so both animations stay in step.
        skeletonCreature?.let { skeleton->
            skeleton.direction = actor.direction
            skeleton.worldX = actor.worldX
            skeleton.worldY = actor.worldY
            skeleton.worldZ = actor.worldZ - 1
            val mySpineObject = (skeleton.body as? SpineBodyController)?.spineObject
            mySpineObject?.let {
                val trackEntry = it.state.getCurrent(0)
                val parentTrackEntry = trackEntries[0]
                if (parentTrackEntry != null && trackEntry != null)
                    trackEntry.trackTime = parentTrackEntry.trackTime
            }
        }

    }

    override fun stateName(state: Int): String {
        return when (state) {
            TURN -> "TURN"
            WALK_STEP1 -> "WALK_STEP1"
            WALK_STEP2 -> "WALK_STEP2"
            WALK_PASTURE_STOP -> "WALK_PASTURE_STOP"
            KICKS -> "KICKS"
            WAVING -> "WAVING"
            else -> super.stateName(state)
        }
    }

    override fun playAnimation(trackIndex: Int, name: String, isLooping: Boolean, isInverse: Boolean, isAsync: Boolean): SpineTrackEntry? {
        // The track 0 entry is saved before playing, so the overlay timers react only to a real
        // change of entry.
        val currentEntry = trackEntries[0]
        val entry = super.playAnimation(trackIndex, name, isLooping, isInverse, isAsync)
        if (trackIndex == 0) {
            if (currentEntry != trackEntries[0]) {
                // Locomotion clips start the overlay timers; any other track 0 clip clears tracks
                // 1 and 2 and stops the timers.
                if (trackAnims[0] in setOf("walk/default", "run/default", "walk/stay", stepAnimations[0], stepAnimations[1])) {
                    updateIdleTimers(0)
                }
                else
                    updateIdleTimers(1)
            }
        }
        return entry
    }

    override fun onEnter() {
        super.onEnter()
        val variant = variant
        // Variants 2 and 3 get a cart and variants 4 and 5 a sleigh, built as a separate Spine
        // actor at the horse's scale. The setup object passed to setOnReady finishes wiring it
        // once its body is ready.
        if (variant in 2 until 4) {
            val gc = SpineBodyController(
                landscape.landscape,
                SpineObject(landscape.spineSkeleton)
            )
            gc.setDirectory("horse")
            gc.setBaseName("cart")
            gc.setSkeletonFiles(arrayOf("cart.skel"))
            gc.setSkin("default")
            val sa = DeferredBodyActor(landscape, gc)
            sa.scale = actor.scale
            sa.setOnReady(GrandpaNormalSetup(gc, this, sa))
        }
        if (variant in 4 until 6) {
            val gc = SpineBodyController(
                landscape.landscape,
                SpineObject(landscape.spineSkeleton)
            )
            gc.setDirectory("horse")
            gc.setBaseName("sleigh")
            gc.setSkeletonFiles(arrayOf("sleigh.skel"))
            gc.setSkin("default")
            val sa = DeferredBodyActor(landscape, gc)
            sa.scale = actor.scale
            sa.setOnReady(GrandpaWinterSetup(gc, this, sa))
        }
    }
}
