/*
 * Drives a Spine-animated actor over a landscape's route graph by running a queue of (state,
 * argument) commands. Each command enters a state through setState2: move states steer toward a
 * graph node, idle and delay states count down a timer, and state 3 takes the next command, asking
 * the subclass's fillCommands for more when the queue is empty. onUpdate advances the current
 * state each frame, and integrateMotion turns forces into a damped velocity and a new world
 * position. Clips are chosen by name from moveMode and played through playAnimation, which records
 * the clip and entry per track so repeated requests reuse the running entry. onStart must run
 * first: it resets the skeleton, probes which walk clips exist and enters state 3.
 */
package app.landscape3

import core.Clock
import core.DebugFlags
import core.Direction
import core.Logger
import app.gfx.Vec2
import app.gfx.Vec3
import landscape.LandscapeView3
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.actor.DeferredBodyActor
import math.MathUtils
import app.landscape.spine.SpineBodyController
import kotlin.math.min
import kotlin.math.sign
import kotlin.random.Random

/**
 * Subclasses supply walk and run speeds and fill the command queue; states 1 to 15 are handled
 * here, and setState2 can be overridden to add more.
 */
abstract class WalkingActor
    (skeletonCreature: DeferredBodyActor) : ActorScript(skeletonCreature) {
    @get:JvmName("landscapeValue") protected val landscape: LandscapeView3 = skeletonCreature.landscapeView
    // The landscape must be a VillageLandscape2, or the cast throws at construction;
    // refreshAttachments searches its skeleton container by actor name.
    @get:JvmName("skeletonContainerValue") protected val skeletonContainer: DisplayContainer = (landscape.getLandscape() as VillageLandscape2).getView().getSkeletonContainer()
    // The actor's content must be a SpineObject, or construction fails with a ClassCastException.
    @get:JvmName("spineObjectValue") protected val spineObject: SpineObject = actor.content as SpineObject
    private val weather = landscape.getContext().getWeather()
    // Keyed by the name of the actor to attach; an entry's obj stays null until that actor's
    // skeleton has a texture and is attached.
    private val attachments = HashMap<String, Attachment>()
    // Seconds summed from the frame times passed to onUpdate.
    private var elapsedTime = 0f
    // Milliseconds left in the idle (2) and delay (4) states; onUpdate counts it down.
    @get:JvmName("stateTimerValue") @set:JvmName("stateTimerSet") protected var stateTimer = 0L
    private var speedScale = 1f
    // Seeded with the current time on first use, so each script instance gets its own sequence.
    private val lazyValue = lazy { Random(System.currentTimeMillis()) }
    // Starts at 3 (THINKING); onStart re-enters state 3 to take the first command.
    @get:JvmName("stateIdValue") @set:JvmName("stateIdSet") protected var stateId = 3
    @get:JvmName("stateArgValue") @set:JvmName("stateArgSet") protected var stateArg = 0
    // First-in first-out queue of (state, argument) pairs; loadNextCmd removes from the front and
    // the route builders may insert at the front.
    @get:JvmName("commandsValue") protected val commands = ArrayList<Pair<Int, Int>>()
    // checkNotNull throws IllegalStateException at construction when the landscape has no route
    // graph.
    @get:JvmName("routeGraphValue") protected val routeGraph = checkNotNull(landscape.getLandscape().getRouteGraph())
    // The side the body moves toward, 1 or 2, taken from the sign of the local-space x of the move
    // in updateDirection.
    @get:JvmName("directionValue") @set:JvmName("directionSet") protected var direction = 1
    // Where the current move segment starts, recorded by updateDirection; onUpdate measures
    // progress from here toward the target.
    @get:JvmName("currentPosValue") @set:JvmName("currentPosSet") protected var currentPos = Vec2(0f)
    @get:JvmName("walkScaleValue") @set:JvmName("walkScaleSet") protected var walkScale = 1f
    // Prefix for clip names such as "walk/default" or "run/stop"; startWalking and startRunning
    // switch it.
    @get:JvmName("moveModeValue") @set:JvmName("moveModeSet") protected var moveMode = "walk"
    // Added to a node's position to give the move target; states 12 and 13 set its components,
    // state 10 randomises it and state 1 clears it.
    @get:JvmName("targetOffsetValue") protected var targetOffset = Vec2(0f)
    // How direction maps to the body: 1 mirrors it, 2 copies it, any other value always sets side
    // 2.
    @set:JvmName("directionModeSet") protected var directionMode = 2
    // Subtracted from the actor's world x and z to get its position on the route graph, and added
    // back when writing a new position.
    @get:JvmName("originOffsetValue") protected var originOffset = Vec2(0f)
    // Components 0 and 2 are ground x and z, component 1 is vertical.
    @get:JvmName("velocityValue") @set:JvmName("velocitySet") protected var velocity = Vec3(0f)
    private val baseRadius = 100f
    private val maxRadius = 200f

    protected abstract fun getWalkSpeed(): Float
    protected abstract fun getRunSpeed(): Float
    // Set from the subclass's walk or run speed when the move mode changes.
    @get:JvmName("maxSpeedValue") @set:JvmName("maxSpeedSet") protected var maxSpeed = 100f
    // Passed to Vec2.random when state 10 picks a random target offset.
    @get:JvmName("baseSpeedValue") @set:JvmName("baseSpeedSet") protected var baseSpeed = 0f
    // Only values above 1.0001 enter the velocity clamp step in integrateMotion.
    @set:JvmName("turnRateSet") protected var turnRate = 50f
    // stepLength and stepMax are blended by the angle of each local-space step in integrateMotion
    // to get the stride.
    @set:JvmName("stepLengthSet") protected var stepLength = 49.765625f
    @set:JvmName("stepMaxSet") protected var stepMax = 20f
    // Damping passed to integrateMotion while moving; higher values slow the actor more for the
    // same force.
    @get:JvmName("mixTimeValue") @set:JvmName("mixTimeSet") protected var mixTime = 2f
    // Extra vertical force for the next integration step only; integrateMotion clears it after
    // use.
    private var extraOffsetY = 0f
    private var lastRainCheck = 0L
    // Starts as the opposite of the current rain state, so the first onUpdate sets it
    // consistently.
    private var wasRaining = !weather.sky.precipitation.isRain()
    // One entry and one clip name per track, four tracks; an empty name means the track holds no
    // clip of this script.
    @get:JvmName("trackEntriesValue") protected val trackEntries = arrayOfNulls<SpineTrackEntry>(4)
    @get:JvmName("trackAnimsValue") protected val trackAnims = arrayOf("", "", "", "")
    // Both flags are probed once in onStart, using the "walk/" clip names only.
    private var hasTurnAnim = false
    private var has45Anim = false
    // Set when the walk clip already carries the facing (walk_normal or walk_flip, or the bare
    // move-mode clip); while set, move states steer straight at the target.
    private var flipPending = false
    private var debugLog = false
    // Read by the move states in onUpdate; set only by loadNextCmd, so reading it before the first
    // command has loaded throws UninitializedPropertyAccessException.
    @get:JvmName("currentCmdValue") @set:JvmName("currentCmdSet") protected lateinit var currentCmd: Pair<Int, Int>
    // Dispatched from onUpdate once the weather has shown rain for 10 s without a break.
    private var onCompleteEvent = Signal<Any?>()

    // Called when the queue is empty and state 3 needs a command; if it adds nothing, the script
    // stays in state 3, which onUpdate does not act on.
    abstract fun fillCommands()

    /** The script's random source. */
    protected val random: Random
        get() = lazyValue.value

    /** The actor whose body this script walks. */
    protected val body: ActorObject
        get() = actor

    @get:JvmName("isDebugValue")
    protected val isDebug: Boolean
        get() = debugLog

    protected fun isDebug(): Boolean = debugLog

    // The actor's world x and z less originOffset, computed afresh on each read.
    protected val spinePos: Vec2
        @JvmName("spinePosValue") get() = getSpinePos()

    /** The name of state [state] in logs; subclasses name their own states. */
    open fun stateName(state: Int): String = getStateName(state)

    /** Puts the script's listeners in place; called as the script starts. */
    protected open fun attachListeners() {}

    // Appends to the end of the queue; the command runs only when state 3 reaches it.
    fun addCommand(state: Int, arg: Int): Boolean = addCmd(state, arg)
    // Holds the arguments for attachSkeletonToSlot, and obj holds the attached skeleton once the
    // attachment has succeeded.
    data class Attachment(var slot: String, var bone: String, val mass: Float, val scale: Float, val angBias: Float, val sx: Float, val sy: Float, val x: Float, val y: Float, val mixDuration: Float, var obj: SpineObject?)


    /** Refresh attachment slots if the target actor exists but isn't attached yet. */
    private fun refreshAttachments() {
        // Runs every frame, so an attachment whose actor or texture is not ready yet is retried
        // until it succeeds.
        for ((objName, spec) in attachments) {
            if (spec.obj != null) continue
            // Entries whose actor is absent, or is not a DeferredBodyActor, are skipped for this
            // frame.
            val actor = skeletonContainer.getChildByNameOrNull(objName) as? DeferredBodyActor ?: continue
            val bodyController = actor.getBodyCon() as SpineBodyController
            val targetSpine = bodyController.getSpineObject()
            // The target skeleton is only attached after its texture is loaded; until then obj
            // stays null and the entry is tried again.
            if (targetSpine.getTexture() != null) {
                spineObject.attachSkeletonToSlot(spec.slot, spec.bone, spec.mass, spec.scale, spec.angBias, spec.sx, spec.sy, spec.x, spec.y, spec.mixDuration, targetSpine)
                spec.obj = targetSpine
            }
        }
    }

    // Takes the front command and enters its state; with an empty queue it first asks
    // fillCommands, and returns with nothing run if the queue is still empty.
    private fun loadNextCmd(prevState: Int) {
        if (commands.isEmpty()) {
            fillCommands()
            if (commands.isEmpty()) return
        }
        // The current command is stored before it runs, because the move states read its argument
        // in onUpdate.
        setCurrentCmd(commands[0])
        commands.removeFirst()
        runCmd(getCurrentCmd(), prevState)
    }

    // move is the move vector in local space; it picks a straight, 45 or 90 degree walk clip and
    // falls back to older clip names.
    private fun playWalkAnimation(move: Vec2) {
        // Without 45-degree clips the plain "<mode>/default" clip is always requested.
        val animName = "${getMoveMode()}/default"

        val animToPlay = if (!has45Anim) animName
        else {
            val dir = move.normalized()
            // A move whose normalised local y is above -0.1 counts as direct; lower values pick
            // the "from_" clips.
            val isDirect = dir.getY() > -0.1f
            // Converts radians to degrees: under 10 keeps the default clip, under 60 picks the 45
            // clip and anything larger the 90 clip, so 30 degrees gives "walk/45".
            val angle = dir.angle() * 57.29578f

            val target = if (isDirect) {
                if (angle < 10f) animName
                else if (angle < 60f) "${getMoveMode()}/45"
                else "${getMoveMode()}/90"
            } else {
                if (angle < 10f) animName
                else if (angle < 60f) "${getMoveMode()}/from_45"
                else "${getMoveMode()}/from_90"
            }

            // A chosen angled clip the skeleton lacks is replaced by the default clip, with a
            // warning.
            if (spineObject.getState().hasAnimation(target)) {
                if (target == animName) animName
                else target
            } else {
                Logger.warn("=== ${actor.name}: can't find : \"$target\". Animation can look weird")
                animName
            }
        }

        // If the chosen clip is missing, the fallbacks are walk_normal or walk_flip by direction,
        // then the bare move-mode name.
        if (spineObject.getState().hasAnimation(animToPlay)) {
            // For example, with "walk/default" on track 0 and "walk/from_45" requested,
            // "walk/0_45" plays once and the angled clip is then set looping with a forced
            // restart.
            val trans = getTransitionAnim(trackAnims[0], animToPlay)
            if (trans != null && spineObject.getState().hasAnimation(trans)) {
                playAnimation(0, trans, false, false, false)
                playAnimation(0, animToPlay, true, true, false)
            } else {
                playAnimation(0, animToPlay, true, false, false)
            }
            // The body is turned to match direction only after the new clip is set, and
            // flipPending is cleared because the clip does not carry the facing.
            faceDirection()
            flipPending = false
            return
        }

        // These clips carry the facing themselves, so faceDirection is not called.
        val flipAnim = if (direction == 1) "walk_normal" else "walk_flip"
        if (spineObject.getState().hasAnimation(flipAnim)) {
            playAnimation(0, flipAnim, true, false, false)
            flipPending = true
            return
        }

        val fallback = getMoveMode()
        if (spineObject.getState().hasAnimation(fallback)) {
            playAnimation(0, fallback, true, false, false)
            faceDirection()
            flipPending = true
            return
        }

        Logger.warn("${actor.name}.setState() Can't find animation for walk (moveMode=${getMoveMode()})")
    }

    // stateId goes back to the state that preceded state 3, so the command's state is entered with
    // that state as the current one.
    private fun runCmd(cmd: Pair<Int, Int>, prevState: Int) {
        stateId = prevState
        setState(cmd.first, cmd.second)
    }

    // Adds a move command for each path node after the first, which is the start node `from`.
    protected fun addRouteSegments(from: Int, to: Int): Int {
        // path[0] is the start node `from`, so it gets no move command; the returned size includes
        // it and is 0 when findPath gives an empty list.
        val path = routeGraph.findPath(from, to)
        val size = path.size
        for (j in 1 until size) {
            commands.add(Pair(1, path[j]))
        }
        if (DebugFlags.isDebug && debugLog) {
            Logger.log("===${actor.name}.addRouteToNode($from,$to) size:${path.size}")
            for (k in 1 until path.size) {
                Logger.log("===    $k) ${path[k]}")
            }
        }
        return path.size
    }

    // Puts commands that move the actor from where it stands to node `node`, then a final command of
    // kind `kind`; atFront puts them in front of any queued commands. Returns the path length, 0 when the
    // actor is on no edge.
    protected fun addRouteToNode(node: Int, kind: Int = 1, atFront: Boolean = false): Int {
        // Only kind 11 moves to the node plus targetOffset; other kinds go to the node itself.
        var offset = Vec2(0f)
        if (kind == 11) offset = targetOffset
        // Returns 0 and queues nothing when the actor is not on any edge.
        val edge = routeGraph.findEdge(getSpinePos()) ?: return 0
        val dst = routeGraph.getNode(node).getPosition().add(offset)
        // Points from the target to the actor; the sign of its dot product with the vector from an
        // edge end to the actor tells which side of the actor that end lies on.
        val dirToDst = getSpinePos().subtract(dst)
        val projA = getSpinePos().subtract(routeGraph.getNode(edge.getStart()).getPosition()).dot(dirToDst)
        val projB = getSpinePos().subtract(routeGraph.getNode(edge.getEnd()).getPosition()).dot(dirToDst)
        val distA = getSpinePos().subtract(routeGraph.getNode(edge.getStart()).getPosition()).lengthSquared()
        val distB = getSpinePos().subtract(routeGraph.getNode(edge.getEnd()).getPosition()).lengthSquared()

        // Start from an edge end that is close by, else from the one on the way to the target
        val startNode = when {
            // 100 is a squared distance, so an edge end within 10 units is taken directly.
            distA <= 100f -> edge.getStart()
            distB <= 100f -> edge.getEnd()
            // Ends on opposite sides: the end toward the target wins. With the actor at x 0, ends
            // at -20 and 20 and the target at 100, projA is -2000 and projB is 2000, so the end at
            // 20 is chosen.
            sign(projA) != sign(projB) -> if (sign(projA) > 0) edge.getStart() else edge.getEnd()
            // Both ends on the same side: the end nearer the target is chosen.
            dst.subtract(routeGraph.getNode(edge.getStart()).getPosition()).lengthSquared() < dst.subtract(routeGraph.getNode(edge.getEnd()).getPosition()).lengthSquared() -> edge.getStart()
            else -> edge.getEnd()
        }
        val path = routeGraph.findPath(startNode, node)
        val list = ArrayList<Pair<Int, Int>>()
        if (path.isNotEmpty()) {
            // The first path node is skipped when the actor already stands within 10 units of it.
            val startIdx = if (getSpinePos().subtract(routeGraph.getNode(path[0]).getPosition()).length() > 10f) 0 else 1
            // The last node isn't added as a plain move; the final `kind` command reaches it after the
            // offset is set.
            val endIdx = path.size - 1
            for (j in startIdx until endIdx) {
                list.add(Pair(1, path[j]))
            }
            // Offsets are truncated to Int, so 3.7 becomes 3; commands 12 and 13 set targetOffset
            // before the final command uses it.
            list.add(Pair(12, offset.getX().toInt()))
            list.add(Pair(13, offset.getY().toInt()))
            list.add(Pair(kind, path.last()))
            if (DebugFlags.isDebug && debugLog) {
                Logger.log("===${actor.name}.addRouteToNode($startNode->$node) size:${path.size}")
                for (k in startIdx until path.size) {
                    Logger.log("===    $k) ${path[k]}")
                }
            }
        } else if (dirToDst.length() > 10f) {
            list.add(Pair(12, offset.getX().toInt()))
            list.add(Pair(13, offset.getY().toInt()))
            list.add(Pair(kind, node))
            if (DebugFlags.isDebug && debugLog) {
                Logger.log("===${actor.name}.addRouteToNode($node) size:${path.size}")
                Logger.log("===    0) $node")
            }
        }
        // Inserting at the front keeps the queued commands in their order after the route.
        if (atFront) commands.addAll(0, list) else commands.addAll(list)
        return path.size
    }

    protected fun setCurrentCmd(p: Pair<Int, Int>) { currentCmd = p }

    protected fun setDebug(value: Boolean) { debugLog = value }

    // A later call with the same actorName replaces the earlier spec; the attachment is tried at
    // once and again every frame until it succeeds.
    fun addAttachment(slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float, x: Float, y: Float, mixDuration: Float, actorName: String) {
        attachments[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, null)
        refreshAttachments()
    }

    protected fun setStateTimer(v: Long) { stateTimer = v }

    protected fun setStepMax(v: Float) { stepMax = v }

    protected fun getTrackAnims() = trackAnims

    protected fun setDirection(v: Int) { direction = v }

    protected fun getTrackEntries() = trackEntries

    protected fun setDirectionMode(v: Int) { directionMode = v }

    // Only track-0 clips whose names start with "walk/" are scaled by walkScale; all others play
    // at 1 before speedScale.
    protected open fun speedForAnim(track: Int, name: String): Float = if (name.startsWith("walk/") && track == 0) walkScale else 1f

    protected fun setStepLength(v: Float) { stepLength = v }

    protected fun getAttachments() = attachments

    protected fun setMixTime(v: Float) { mixTime = v }

    protected fun getCommands() = commands

    protected fun setTurnRate(v: Float) { turnRate = v }

    protected fun getSkeletonContainer() = skeletonContainer

    protected fun setBaseSpeed(v: Float) { baseSpeed = v }

    protected fun getCurrentCmd() = currentCmd

    protected open fun setMaxSpeed(v: Float) { maxSpeed = v }

    // The speed follows the clip on track 0: turn clips and clips that are neither walk nor run
    // give 0, so the actor receives no forward force while turning.
    protected open fun currentSpeed(): Float {
        val te = spineObject.getState().getCurrent(0)
        if (te != null) {
            val name = te.getAnimationName()
            if (name != null && !name.endsWith("/turn")) {
                // Walk speed is scaled by walkScale; run speed is not.
                if (name.startsWith("walk")) return getWalkSpeed() * walkScale
                else if (name.startsWith("run")) return getRunSpeed()
            }
        }
        return 0f
    }

    protected open fun setMoveMode(s: String) { moveMode = s }

    protected fun getDebug() = debugLog

    // Goes through the open setters, so subclass overrides of setMoveMode and setMaxSpeed run too.
    protected fun startRunning() {
        setMoveMode("run")
        setMaxSpeed(getRunSpeed())
    }

    protected fun getStateTimer() = stateTimer

    protected fun setCurrentPos(pos: Vec2) { currentPos = pos }

    // Both points are projected before subtracting, so the result is a local-space offset rather
    // than a projected world offset.
    protected fun relativeOffset(srcWS: Vec2, dstWS: Vec2): Vec2 {
        return toLocalSpace(dstWS).subtract(toLocalSpace(srcWS))
    }

    // state is the state id, arg its argument: a node index, a time in ms, or an offset by state.
    protected open fun setState(state: Int, arg: Int = 0) = setState2(state, arg)

    /** Enters state [state] with argument [arg]; subclasses handle their own states (1000 and up) and pass the rest on. */
    open fun setState2(state: Int, arg: Int = 0) {
        val prevState = stateId
        stateId = state
        stateArg = arg

        when (state) {
            // Plain moves clear the offset so the actor heads for the node itself; state 11 keeps
            // the offset that commands 12 and 13 set.
            1 -> { targetOffset = Vec2(0f); updateDirection(arg) }
            // arg is the idle time in ms; the first idle clip that exists is played, with a
            // transition clip first when one is defined.
            2 -> { spineObject.setAlpha(1f); stateTimer = arg.toLong()
                for (n in listOf("${getMoveMode()}/idle", "idle/default", "idle")) {
                    if (spineObject.getState().hasAnimation(n)) {
                        val trans = getTransitionAnim(trackAnims[0], n)
                        if (trans != null && spineObject.getState().hasAnimation(trans)) {
                            playAnimation(0, trans, false, false, false)
                            playAnimation(0, n, true, true, false)
                        } else {
                            playAnimation(0, n, true, false, false)
                        }
                        return
                    }
                }
                Logger.warn("${actor.name}.setState() Can't find animation for idle")
            }
            // prevState, the earlier state, is passed on so the command sees which state it follows.
            3 -> { loadNextCmd(prevState) }
            // A delay keeps whatever clip is playing and only waits arg ms.
            4 -> { stateTimer = arg.toLong() }
            5 -> { end() }
            // Played once; states 6 and 7 move on to the next command when the track-0 clip
            // completes.
            6 -> { playAnimation(0, "${getMoveMode()}/start", false, false, false) }
            7 -> {
                for (n in listOf("${getMoveMode()}/stop", "${getMoveMode()}/end", "${getMoveMode()}/${getMoveMode()}_finish")) {
                    if (spineObject.getState().hasAnimation(n)) {
                        val trans = getTransitionAnim(trackAnims[0], n)
                        if (trans != null && spineObject.getState().hasAnimation(trans)) {
                            playAnimation(0, trans, false, false, false)
                            playAnimation(0, n, false, true, false)
                        } else {
                            // Without a transition, arg == 0 forces a restart even when the same
                            // clip is already playing.
                            playAnimation(0, n, false, arg == 0, false)
                        }
                        return
                    }
                }
                Logger.warn("${actor.name}.setState() Can't find animation to stop walking")
            }
            // Switching mode takes no time: state 3 runs at once, so chains of commands 8, 9, 12
            // and 13 all resolve within the same call.
            8 -> { spineObject.setAlpha(1f); startWalking(); setState(3) }
            9 -> { spineObject.setAlpha(1f); startRunning(); setState(3) }
            // The random offset is set before updateDirection, so the turn and walk clip aim at
            // the offset target.
            10 -> { targetOffset = Vec2.random(baseSpeed); updateDirection(arg) }
            11 -> { updateDirection(arg) }
            12 -> { targetOffset.setX(arg.toFloat()); setState(3) }
            13 -> { targetOffset.setY(arg.toFloat()); setState(3) }
            // The route is inserted before the queued commands, and state 3 then starts its first
            // step at once.
            14 -> { addRouteToNode(arg, 1, true); setState(3) }
            15 -> { addRouteToNode(arg, 11, true); setState(3) }
        }
    }

    protected fun getDirection() = direction

    protected open fun getGroundHeight(pos: Vec2): Float = 0f

    protected fun setStateArg(v: Int) { stateArg = v }

    protected fun getMixTime() = mixTime

    protected fun setStateId(v: Int) { stateId = v }

    protected open fun getMixDuration(cur: String, next: String): Float = 0f

    // Turns toward node `node` plus targetOffset; if a turn clip exists and the side changes, the walk
    // clip starts when the turn's listener sees event 3.
    protected open fun updateDirection(node: Int) {
        // The segment start is recorded here, and onUpdate measures move progress from it.
        spineObject.setAlpha(1f)
        currentPos = getSpinePos()
        val target = routeGraph.getNode(node).getPosition().add(targetOffset)
        val isoDiff = relativeOffset(currentPos, target)
        // A positive local x gives side 2, anything else side 1; for example, a local difference
        // of (-3, 5) gives side 1.
        val side = if (isoDiff.getX() > 0f) 2 else 1
        // No turn clip, or no change of side: the walk clip starts at once.
        if (!hasTurnAnim || direction == side) {
            direction = side
            playWalkAnimation(isoDiff)
            return
        }
        val moveMode = getMoveMode()
        val turn = "${moveMode}/turn"
        // direction changes before the turn plays, so the walk clip that follows faces the new
        // side.
        direction = side

        val trans = getTransitionAnim(trackAnims[0], turn)
        if (!spineObject.getState().hasAnimation(turn)) {
            playWalkAnimation(isoDiff)
            return
        }

        val turnEntry = if (trans != null && spineObject.getState().hasAnimation(trans)) {
            playAnimation(0, trans, false, false, false)
            playAnimation(0, turn, false, true, false)
        } else {
            playAnimation(0, turn, false, false, false)
        }
        // The walk clip starts from the turn entry's listener; if playAnimation returned null, no
        // listener is set and the walk clip is not started here.
        turnEntry?.setListener(landscape.getThreadContext()) { _, type, _, _ ->
            if (type == 3) {
                playWalkAnimation(isoDiff)
            }
        }
    }

    protected fun getTargetOffset() = targetOffset

    protected fun setVelocity(k: Vec3) { velocity = k }

    protected fun getBaseSpeed(): Float = baseSpeed

    protected fun startWalking() {
        setMoveMode("walk")
        setMaxSpeed(getWalkSpeed())
    }

    protected open fun getMaxSpeed() = maxSpeed

    protected fun setWalkScale(v: Float) { walkScale = v }

    protected open fun getMoveMode() = moveMode

    // Moves along the facing at clip speed, with a slower mix of 6 when still, until the clip on
    // track `track` ends or is gone; then the lambda runs and the next command starts.
    protected fun simpleStateUpdate(track: Int, dt: Float, lambda: () -> Unit = {}) {
        // The force points along the current direction with the clip's speed, so start and stop
        // clips carry the actor forward.
        val dx = Direction.toSign(direction)
        val spd = currentSpeed()
        // A speed of 1e-8 or less counts as standing still and uses the fixed damping of 6.
        val isIdle = !(spd > 1e-8f)
        val mix = if (isIdle) 6f else mixTime
        applyForce(Vec2(spd * dx, 0f), mix, dt)
        val te = trackEntries[track]
        // A missing entry counts as finished, so a failed clip does not stall the script.
        if (te == null || te.isComplete()) {
            lambda()
            setState(3)
        }
    }

    protected fun getRouteGraph() = routeGraph

    protected fun getSpineObject() = spineObject

    protected fun stopAnimation(track: Int, mix: Float = 0f) {
        // An already empty track is left as it is, so nothing is logged or mixed twice.
        if (trackAnims[track] == "") return
        spineObject.getState().setEmptyAnimation(track, mix)
        trackAnims[track] = ""
        if (DebugFlags.isDebug && debugLog) {
            Logger.log("===  ${actor.name}: tr$track: ----- mix=$mix")
        }
    }

    fun getOnCompleteEvent() = onCompleteEvent

    protected fun getOriginOffset() = originOffset

    protected fun getLazyValue(): Random = lazyValue.value

    // Treats the ground point as (x, 0, z) and projects it with the landscape's projector.
    fun toLocalSpace(posWS: Vec2): Vec2 = landscape.getProjector().project(Vec3(posWS.getX(), 0f, posWS.getY()))

    /** The actor uses tracks 0 until [n]: the tracks above are emptied. */
    protected fun setTrackCount(n: Int) {
        // For example, n = 2 empties tracks 2 and 3 and leaves tracks 0 and 1 alone.
        for (i in n until trackAnims.size) stopAnimation(i)
    }

    protected fun setSpeedScale(v: Float) { speedScale = v }

    /** Empties track [track], mixing out over [mix] s. */
    fun clearTrack(track: Int, mix: Float) = stopAnimation(track, mix)

    /** Before a turn clip: the body faces the way it goes, so the clip turns it round. */
    protected fun prepareTurn() {
        flipPending = false
        faceDirection()
    }

    /** Seconds the script has run. */
    protected val age: Float
        get() = elapsedTime

    /** Where the actor stands on the route graph. */
    protected val currentPoint: Vec2
        get() = getSpinePos()

    /** Ends the script. */
    open fun dispose() {
        // Only a running script is cancelled, so calling this twice does nothing the second time.
        if (isRunning) cancel()
    }

    companion object {}

    override fun onStart() {
        // onEnter runs before the listeners are attached; clearing tracks and setting the setup
        // pose removes clips and poses left from any earlier use of the skeleton.
        super.onStart()
        onEnter()
        attachListeners()
        spineObject.setPlaying(true)
        spineObject.getState().clearTracks()
        spineObject.getState().setEmptyAnimations(0f)
        spineObject.getSkeleton().setToSetupPose()
        actor.vx = 0f
        actor.setZOrderUpdateEnabled(true)

        // Probed after the tracks are cleared, and only under the "walk/" prefix, whichever move
        // mode is active later.
        hasTurnAnim = spineObject.getState().hasAnimation("walk/turn")
        has45Anim = spineObject.getState().hasAnimation("walk/45") || spineObject.getState().hasAnimation("walk/from_45")
        // Entering state 3 loads the first command, calling fillCommands if the queue is empty.
        setState(3)
    }

    // Maps a local-space point back to the world: the depth comes from the local y, then x and y
    // are unprojected at that depth.
    fun isoToScreen(posIS: Vec2): Vec3 {
        val depth = landscape.getProjector().depthForY(posIS.getY())
        return Vec3(landscape.getProjector().unprojectX(posIS.getX(), depth), landscape.getProjector().unprojectY(posIS.getY(), depth), depth)
    }

    override fun onUpdate(l: Long) {
        refreshAttachments()
        // l is in milliseconds; for example, a frame of 16 ms adds 0.016 s.
        val f = l.toFloat() * 0.001f
        elapsedTime += f

        when (stateId) {
            1, 10, 11 -> {
                val pos = getSpinePos()
                // The move target is the current command's node plus targetOffset.
                val nodePos = routeGraph.getNode(getCurrentCmd().second).getPosition()
                val target = nodePos.add(targetOffset)
                val segment = target.subtract(currentPos)
                // p is how far the actor has come along the segment from currentPos: with the
                // segment (0,0) to (100,0) and the actor at (60,5), p is 6000 / 10000 = 0.6, and
                // the command finishes at 1.
                val p = segment.dot(pos.subtract(currentPos)) / segment.dot(segment)
                // onCmdFinished receives the node index before the next command is taken; a
                // segment of near-zero length also finishes the command.
                if (p >= 1f || segment.lengthSquared() < 1e-6f) { onCmdFinished(getCurrentCmd().second); setState(3) }
                else if (isFacingMove() || flipPending) {
                    applyForce(target.subtract(pos).normalized().scale(currentSpeed()), mixTime, f)
                } else {
                    // Otherwise only an x force is applied, of size currentSpeed and with the sign
                    // opposite to target x minus actor x.
                    val speed = sign(target.getX() - pos.getX()) * currentSpeed()
                    applyForce(Vec2(-speed, 0f), mixTime, f)
                }
            }
            // Start and stop clips hold the state until the clip on track 0 completes.
            6, 7 -> simpleStateUpdate(0, f)
            2 -> {
                // With zero ground force the velocity decays under mixTime damping while the timer
                // runs.
                integrateMotion(Vec3(0f), mixTime, f)
                // At most 50 ms are counted per frame, so a 2000 ms idle lasts at least 40 frames
                // however long the frames are.
                stateTimer -= kotlin.math.min(50L, l)
                if (stateTimer <= 0L) setState(3)
            }
            4 -> {
                stateTimer -= kotlin.math.min(50L, l)
                if (stateTimer <= 0L) setState(3)
            }
        }

        // The timestamp moves on every frame without rain, so timeSince counts how long rain has
        // lasted.
        if (!landscape.getContext().getWeather().sky.precipitation.isRain()) lastRainCheck = Clock.currentTimeMillis()

        val timeSince = Clock.currentTimeMillis() - lastRainCheck
        val raining = timeSince < 10_000L
        // The event fires once, on the first frame where rain has gone on for 10 s since the last
        // frame without rain.
        if (!raining && wasRaining) onCompleteEvent.dispatch(null)
        wasRaining = raining
    }

    protected fun getCurrentPos() = currentPos

    /** The side the walker faces (its direction): 1 left, 2 right. */
    @JvmName("getFacingFn")
    protected fun getFacing(): Int = direction

    // onDirectionChanged runs only when the body's direction actually changes.
    protected fun faceDirection() {
        val oldDir = actor.getDirection()
        when (directionMode) {
            1 -> actor.setDirection(Direction.opposite(direction))
            2 -> actor.setDirection(direction)
            else -> actor.setDirection(2)
        }
        if (oldDir != actor.getDirection()) onDirectionChanged()
    }

    protected fun getStateArg() = stateArg

    // Lifts the ground force (x, z) into three dimensions with no vertical part.
    protected fun applyForce(force: Vec2, damping: Float, dt: Float) {
        integrateMotion(Vec3(force.getX(), 0f, force.getY()), damping, dt)
    }

    fun getStateId() = stateId

    // Semi-implicit step: velocity gets force plus a fixed +100 on y, minus damping of
    // 0.9*damping*velocity, times dt; the position then uses the average of the old and new velocity.
    protected fun integrateMotion(force: Vec3, damping: Float, dt: Float) {
        // dt is capped at 0.1 s, so a long frame cannot move the actor further than one 0.1 s
        // step.
        val dt = min(dt, 0.1f)
        val pos = Vec2(actor.getWorldX(), actor.getWorldZ()).subtract(originOffset)
        val k = Vec3(0f, extraOffsetY + 100f, 0f)
        extraOffsetY = 0f

        var k1 = velocity
        // For example, with damping 2, velocity x 50 and force x 100, the change is 100 - 50 × 2 ×
        // 0.9 = 10 per second; x settles where force equals 1.8 × velocity, here about 55.6.
        val k3 = force.add(k).subtract(velocity.scale(damping).scale(0.9f))
        velocity = k1.add(k3.scale(dt))

        if (turnRate > 1.0001f) {
            Vec2(velocity.getComponents()[0], velocity.getComponents()[2]).clampLength(turnRate)
        }
        // The step uses the average of the old and new velocity.
        k1 = k1.add(velocity).scale(0.5f)

        val groundY = -getGroundHeight(getSpinePos())
        val newY = actor.getWorldY() + k1.getComponents()[1] * dt
        actor.setWorldY(newY)
        // The constant +100 on y pushes worldY toward groundY; once it reaches or passes it, the
        // actor is snapped there and the vertical velocity is zeroed.
        if (actor.getWorldY() >= groundY) {
            actor.setWorldY(groundY)
            velocity.getComponents()[1] = 0f
            k1.getComponents()[1] = 0f
        }

        // No ground movement when the averaged x,z speed squared is 1e-6 or less, or when the
        // ground x is above 10000.
        if (pos.getX() > 10000.0 || Vec2(k1.getComponents()[0], k1.getComponents()[2]).lengthSquared() <= 1e-6f) return

        val newPos = pos.add(Vec2(k1.getComponents()[0], k1.getComponents()[2]).scale(dt))
        val localPos = toLocalSpace(pos)
        var localStep = toLocalSpace(newPos).subtract(localPos)
        if (localStep.lengthSquared() <= 1e-6f) return

        localStep.normalize()
        // The angle of the unit local step is mapped so that 0 gives 0 and π/4 gives 0.5; the
        // clamp keeps larger angles at 0.5.
        val p = localStep.angle() * 2f / 3.1415927f
        val c = MathUtils.clamp(p, 0f, 0.5f)
        // With c at 0 the stride is stepLength, with c at 0.5 it lies halfway to stepMax; it is
        // then scaled by the projector's scale at this y, the speed and getSpeedScale.
        val stride = (stepLength + (stepMax - stepLength) * c) * landscape.getProjector().scaleForY(pos.getY()) * k1.length() * getSpeedScale()

        // The step is taken in local space and mapped back; components 0 and 2 of the result are
        // the new ground x and z.
        val zWS = isoToScreen(localPos.add(localStep.scale(dt).scale(stride)))
        val groundPos = Vec2(zWS.getComponents()[0], zWS.getComponents()[2])
        val worldPos = groundPos.add(originOffset)

        actor.setWorldX(worldPos.getX())
        actor.setWorldZ(worldPos.getY())
        // check throws IllegalStateException if a projection produced an infinite or NaN
        // coordinate.
        check(!actor.getWorldX().isInfinite() && !actor.getWorldX().isNaN())
        check(!actor.getWorldZ().isInfinite() && !actor.getWorldZ().isNaN())
    }

    // Unknown ids fall back to their number, so subclass states log as digits unless stateName is
    // overridden.
    public fun getStateName(state: Int): String {
        return when (state) {
            1 -> "MOVE"
            2 -> "IDLE"
            3 -> "THINKING"
            4 -> "DELAY"
            5 -> "END"
            6 -> "START_WALK"
            7 -> "STOP_WALK"
            8 -> "SET_MODE_WALK"
            9 -> "SET_MODE_RUN"
            10 -> "MOVE_RANDOM_OFFSET"
            11 -> "MOVE_OFFSET"
            12 -> "SET_X_OFFSET"
            13 -> "SET_Z_OFFSET"
            14 -> "ROUTE_TO_NODE"
            15 -> "ROUTE_TO_NODE_OFFSET"
            else -> state.toString()
        }
    }

    protected open fun getSpeedScale() = speedScale

    protected fun getElapsedTime() = elapsedTime

    fun getTrackProgress(): Float {
        val entry = spineObject.getState().getCurrent(0) ?: return 0f
        // The fraction of the track-0 clip played; for example, 0.5 s into a 2 s clip gives 0.25,
        // and an empty track gives 0.
        return entry.getTrackTime() / entry.getTrackDuration()
    }

    protected open fun getTransitionAnim(cur: String, next: String): String? {
        // Only moves between the straight walk clips and "walk/from_45" get a transition clip:
        // "walk/0_45" going in and "walk/45_0" coming out; every other pair gets null.
        return when (cur) {
            "walk/start", "walk/stop", "walk/turn", "walk/default" -> when (next) {
                "walk/from_45" -> "walk/0_45"
                else -> null
            }
            "walk/from_45" -> when (next) {
                "walk/start", "walk/stop", "walk/turn", "walk/default" -> "walk/45_0"
                else -> null
            }
            else -> null
        }
    }

    protected fun getVelocity() = velocity

    protected fun getLandscape() = landscape

    protected fun getWalkScale() = walkScale

    // Every read recomputes the position from the actor's world x and z.
    protected fun getSpinePos(): Vec2 = Vec2(actor.getWorldX(), actor.getWorldZ()).subtract(originOffset)

    // True only while a move of state 1 is under way in run mode; states 10 and 11 do not count.
    @JvmName("isRunningMove") fun isRunning(): Boolean = stateId == 1 && getMoveMode() == "run"

    // Uses the same mapping as faceDirection, so after faceDirection this is true unless the
    // body's direction was changed elsewhere.
    private fun isFacingMove(): Boolean = when (directionMode) {
        1 -> actor.getDirection() == Direction.opposite(direction)
        2 -> actor.getDirection() == direction
        else -> true
    }

    // Always appends to the end of the queue; ArrayList.add returns true.
    fun addCmd(state: Int, arg: Int = 0): Boolean = commands.add(Pair(state, arg))

    open fun onEnter() {}

    protected open fun onDirectionChanged() {}

    /** Puts the walker's looks back as they were (what it carries, its colours); called as the script ends. */
    protected open fun resetState() {}

    // resetState runs after the base class has ended the script.
    override fun onEnd() {
        super.onEnd()
        resetState()
    }

    // Receives the node index of the move that just reached its target.
    protected open fun onCmdFinished(arg: Int) {}

    // loop loops, restart forces a restart of the same clip, reverse plays it reversed. The running entry of
    // the same clip is reused unless restart is set, or if the old entry is done and loop is false.
    protected open fun playAnimation(track: Int, name: String, loop: Boolean = true, restart: Boolean = false, reverse: Boolean = false): SpineTrackEntry? {
        val isSame = name == trackAnims[track]
        if (isSame && !restart) {
            val te = trackEntries[track]
            // A looping clip of the same name is never restarted without restart, and a
            // non-looping one is reused only while it is still running.
            if ((te != null && !te.isComplete()) || loop) {
                return trackEntries[track]
            }
        }

        // On an empty upper track the clip is queued after an empty animation rather than set
        // directly.
        val te: SpineTrackEntry = if (track > 0 && trackAnims[track] == "") {
            spineObject.getState().setEmptyAnimation(track, 0f)
            spineObject.getState().addAnimation(track, name, loop, 0f)
        } else {
            spineObject.setAnimation(track, name, loop, restart)
        }

        // A failed lookup clears the track's record, so a later request for the same name tries
        // again instead of being reused.
        if (te.isNull()) {
            trackAnims[track] = ""
            trackEntries[track] = null
            val error = "===${actor.name}: No such animation \"$name\" track:$track"
            Logger.warn(if (spineObject.getState().isNull()) "$error (state.isNull=true)" else error)
            return null
        }

        // The mix runs from the previous clip name on this track to the new one; the default is 0.
        val mix = getMixDuration(trackAnims[track], name)
        // For example, a speedScale of 1.5 and a track-0 walk clip with walkScale 0.8 give a time
        // scale of 1.2.
        val animSpeed = getSpeedScale() * speedForAnim(track, name)

        te.setMixDuration(mix)
        te.setTimeScale(animSpeed)
        // A reversed clip gets an extra zero-time update after the flag is set.
        if (reverse) { te.setReverse(true); spineObject.update(0f) }
        spineObject.update(0f)

        if (DebugFlags.isDebug && debugLog) {
            val duration = te.getTrackDuration()
            var s = "===  ${actor.name}: tr$track: \"${trackAnims[track]}\" > \"$name\" mix=$mix loop=$loop dur=$duration"
            if (animSpeed != 1f) s += " speed=$animSpeed"
            Logger.log(if (reverse) "$s reverse" else s)
            if (isSame) {
                val existingTe = trackEntries[track]
                Logger.log("===  ${actor.name}: condition to reuse: ${!restart} && (${existingTe != null && !existingTe.isComplete()} || $loop)")
            }
        }

        // The name and entry are recorded only after the entry exists, so the next call compares
        // against the clip that is actually playing.
        trackAnims[track] = name
        trackEntries[track] = te
        return te
    }
}
