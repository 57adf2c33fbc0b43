/*
 * Drives one passenger that enters from a screen edge and wanders a route graph, walking to nodes,
 * idling and playing short idle animations. onStart places it just off the left or right edge and
 * queues the first commands, and fillCommands picks a random action and queues more. setState2
 * handles state ids from 1000 up by starting animations and setting speeds. onUpdate applies
 * forces for those states and returns to state 3 once the animation's track ends, while
 * currentSpeed lets some animations carry the body forward.
 */
package creature.actors

import app.gfx.Vec2
import app.gfx.Vec3
import app.landscape3.WalkingActor
import math.MathUtils
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import core.Clock
import core.Direction
import core.Logger
import rs.lib.mp.pixi.Point2
import rs.lib.mp.spine.SpineTrackEntry
import sampling.WeightedSampler
import yo.lib.mp.gl.landscape.parts.skeleton.SkeletonCreature

class StreetPassenger(skelCreature: SkeletonCreature, private val startSide: Int): WalkingActor(skelCreature) {
    private var idleTime = 0
    private val walkSpeed = 48f
    private val runSpeed = 100f
    /**
     * chooseRandomAction hands these to waitFor as route node ids, not as state ids.
     */
    private val idleStates = listOf(5, 23, 1, 18, 2, 7, 8, 9, 12, 20)

    init {
        directionMode = 2
        turnRate = 1f
        stepLength = 1f
        stepMax = 1f
        // Per-passenger scale in [0.9, 1.1). currentSpeed multiplies the walk speed by it, e.g. 48
        // × 1.05 = 50.4.
        walkScale = Random.nextFloat() * 0.2f + 0.9f
        // Also serves as the damping for idle states in onUpdate while currentSpeed is above zero.
        mixTime = 2f
    }

    override fun getRunSpeed(): Float {
        return runSpeed
    }

    override fun getWalkSpeed(): Float {
        return walkSpeed
    }

    /**
     * Acts only on area type 2, and only when the ground point's y is at least 0.1. It then lowers
     * worldZ to that y, so worldZ never rises here.
     */
    private fun clampToGround() {
        val sp = spinePos
        val surf = routeGraph.getAreaType(sp)
        if (surf != 2) return
        val pos = routeGraph.getGroundPoint(sp)
        if (pos.y < .1f) return
        actor.worldZ = min(actor.worldZ, pos.y)
    }

    private fun chooseRandomAction(random: Random) {
        // Action 0 carries twice the weight of each other id and has no branch below, so it queues
        // nothing extra before the walk.
        val sampler = WeightedSampler(
            arrayOf(
                Pair(2f, 0),
                Pair(1f, 1),
                Pair(1f, 2),
                Pair(1f, 3),
                Pair(1f, 4),
                Pair(1f, 5),
                Pair(1f, 6),
                Pair(1f, 7)
            )
        )

        val actionId = sampler.next()
        when(actionId) {
            // Each branch queues command 7, then one of the custom states 1004–1011 handled by
            // setState2, and in most cases command 6 after it.
            1 -> {
                commands.add(Pair(7, 0))
                commands.add(Pair(1004, 0))
                commands.add(Pair(6, 0))
            }
            2 -> {
                commands.add(Pair(7, 0))
                commands.add(Pair(1005, 0))
                // Lying down gets a second value of 4000–9999 before the rise state 1006.
                commands.add(Pair(4, random.nextInt(6000) + 4000))
                commands.add(Pair(1006, 0))
                commands.add(Pair(6, 0))
            }
            3 -> {
                commands.add(Pair(7, 0))
                commands.add(Pair(1007, 0))
                commands.add(Pair(6, 0))
            }
            4 -> {
                commands.add(Pair(7, 0))
                commands.add(Pair(1008, 0))
            }
            5 -> {
                commands.add(Pair(7, 0))
                commands.add(Pair(1009, 0))
                commands.add(Pair(6, 0))
            }
            6 -> {
                commands.add(Pair(7, 0))
                commands.add(Pair(1010, 0))
            }
            7 -> {
                commands.add(Pair(7, 0))
                commands.add(Pair(1011, 0))
                commands.add(Pair(6, 0))
            }
        }
        // waitFor returns 3000 plus at most 4999, never 0, so this loop queues exactly one
        // walk-and-wait.
        while (true) {
            val idleStateId = idleStates.random(Random)
            val duration = waitFor(idleStateId)
            if (duration != 0) break
        }
    }

    /**
     * Any pair not listed below gets a mix of 0.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        // walk/default -> walk/turn: 0.1
        if (cur == "walk/default" && next == "walk/turn") {
            return 0.1f
        }
        
        // run/default -> run/turn: 0.1
        if (cur == "run/default" && next == "run/turn") {
            return 0.1f
        }
        
        // idle/ -> walk/start: 0.3
        if (cur.startsWith("idle/") && next == "walk/start") {
            return 0.3f
        }
        
        // walk/stop -> idle/: 0.4
        if (cur == "walk/stop" && next.startsWith("idle/")) {
            return 0.4f
        }
        
        // idle/rubs -> walk/default: 0.1
        if (cur == "idle/rubs" && next == "walk/default") {
            return 0.1f
        }

        return 0f
    }

    override fun fillCommands() {
        // A new Random seeded with the current clock is made on each call. Only the lie-down
        // duration draws from it.
        chooseRandomAction(Random(Clock.now()))
    }

    override fun setState2(stateId_: Int, stateArg_: Int) {
        if (isDebug) {
            Logger.log("===" + actor.name + ".setState(" + getStateName(stateId_) + ", " + stateArg_ + ")")
        }
        // Ids below 1000 go to WalkingActor. Only 1000 and up are stored and handled here.
        if (stateId_ < 1000) {
            super.setState2(stateId_, stateArg_)
            return
        }

        stateId = stateId_
        stateArg = stateArg_

        when (stateId) {
            1000 -> {
                // The arg names a side: a facing sign of -1 gives (−1+1)/2 = 0 and +1 gives 1. A
                // matching arg skips the turn and goes straight to state 3.
                if (stateArg == (Direction.sign(facing) + 1) / 2) {
                    goToState(3)
                } else {
                    val spineObj = spineObject
                    spineObj.alpha = 1f
                    playTrack(0, moveMode + "/turn", false)
                }
            }

            1001 -> {
                playTrack(0, "run/stop", false, true)
                moveMode = "walk"
                maxSpeed = getWalkSpeed()
            }

            1002 -> {
                val spineObj2 = spineObject
                spineObj2.alpha = 1f
                moveMode = "run"
                maxSpeed = getRunSpeed()
                playTrack(0, "run/start", false, true)
            }

            1003 -> playTrack(0, "idle/seat", false, true)
            1004 -> playTrack(0, "idle/jumping_butterfly", false, true)
            1005 -> playTrack(0, "idle/lies_down", false, true)
            1006 -> {
                playTrack(0, "idle/rises", false, true)
                velocity = Vec3(.0f)
            }
            1007 -> playTrack(0, "idle/rubs", false, true)
            1008 -> playTrack(0, "idle/shakes_off", false, true)
            1009 -> playTrack(0, "idle/stretching", false, true)
            1010 -> playTrack(0, "idle/turn_back_and_back", false, true)
            1011 -> playTrack(0, "idle/yawns_in_profile", false, true)
        }
    }

    override fun onStart() {
        // Resets the skeleton to its setup pose with an empty skin and hides it. States 1000 and
        // 1002 set alpha back to 1.
        spineObject.state.clearTracks()
        spineObject.skeleton.setSkin("")
        spineObject.skeleton.setToSetupPose()
        spineObject.alpha = .0f
        commands.clear()
        // The first queued command carries idleTime, which is 0.
        commands.add(Pair(4, idleTime))
        when (startSide) {
            0 -> {
                // Side 0 starts at the viewport's right edge. Its x is turned into container-local
                // space, pushed 100 further out and kept at or beyond node 0, and the passenger
                // faces direction 1.
                val out = Point2(landscape.getContext().viewport.getWidth(), 0f)
                val localPos = routeGraph.getNode(0).getPosition()
                // Both sides take their depth from node 24's y.
                actor.worldZ = routeGraph.getNode(24).getPosition().y
                actor.screenX = skeletonContainer.globalToLocal(out, out).x
                actor.worldX += 100f
                actor.worldX = max(actor.worldX, localPos.x)
                direction = 1
                faceDirection()
                commands.add(Pair(1, 0))
            }

            1 -> {
                // Side 1 mirrors side 0 from the left edge at x 0, kept at or before node 1 and
                // facing direction 2.
                val out2 = Point2(0f, 0f)
                val localPos2 = routeGraph.getNode(1).getPosition()
                actor.worldZ = routeGraph.getNode(24).getPosition().y
                actor.screenX = skeletonContainer.globalToLocal(out2, out2).x
                actor.worldX -= 100f
                actor.worldX = min(actor.worldX, localPos2.x)
                direction = 2
                faceDirection()
                commands.add(Pair(1, 1))
            }
        }
        // Runs after the queue is set, so the start command and the side command are already in
        // place.
        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)

        val dtSeconds = dt * 0.001f
        var trackEntry: SpineTrackEntry?

        when (stateId) {
            1000 -> {
                // While the turn plays, the body brakes toward zero. When the track is gone or
                // complete, it reverses direction, takes maxSpeed along the facing sign and hands
                // back to state 3.
                integrateMotion(Vec3(0f), 4f, dtSeconds)
                trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    direction = Direction.opposite(facing)
                    velocity = Vec3(maxSpeed * Direction.sign(facing), .0f, .0f)
                    faceDirection()
                    goToState(3)
                }
            }

            1002 -> {
                // Facing 2 pushes along +x, and any other facing pushes along −x.
                val sign = if (facing != 2) -1.0f else 1.0f
                applyForce(Vec2(maxSpeed * sign, .0f), 2f, dtSeconds)
                trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    goToState(3)
                }
            }

            1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011 -> {
                val sign = if (facing != 2) -1.0f else 1.0f
                val speed = currentSpeed()
                // When the animation yields no speed, a damping of 4 is used instead of mixTime.
                val damping = if (speed > .0f) mixTime else 4f
                applyForce(Vec2(speed * sign, .0f), damping, dtSeconds)
                trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    goToState(3)
                }
            }

            1001 -> {
                val sign = if (facing != 2) -1.0f else 1.0f
                applyForce(Vec2(maxSpeed * sign, .0f), 4f, dtSeconds)
                trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete()) {
                    goToState(3)
                }
            }
        }

        // Runs every frame in every state, after the state's own motion.
        clampToGround()
    }

    override fun currentSpeed(): Float {
        val entry = spineObject.state.getCurrent(0) ?: return .0f
        val name = entry.getAnimationName() ?: return .0f
        // Progress runs from 0 to 1 over the track. For example, idle/turn_back_and_back at 0.9
        // with walkScale 1 gives 48, and at 0.5 gives 0.
        val progress = entry.getTrackTime() / entry.getTrackDuration()
        val moveSpeed = getWalkSpeed() * this.walkScale
        // idle/rubs moves only in its second half, scaled by MathUtils.normalize of progress over
        // 0.5..1.
        return when (name) {
            "idle/turn_back_and_back" -> if (progress > 0.8f) moveSpeed else 0f
            "idle/shakes_off" -> if (progress > 0.75f) moveSpeed else 0f
            "walk/stop" -> if (progress < 0.75f) moveSpeed else 0f
            "run/end" -> moveSpeed
            "idle/rubs" -> if (progress > 0.5f) MathUtils.normalize(progress, 0.5f, 1.0f) * moveSpeed else 0f
            else -> super.currentSpeed()
        }
    }

    /** The way the passenger faces (core.Direction). */
    private val facing: Int
        get() = getFacing()

    /** Goes on to state [state] (3: take the next command). */
    private fun goToState(state: Int) = setState2(state, 0)

    /** Plays [name] on [track], [loop]ed; [force] restarts it when it plays already. */
    private fun playTrack(track: Int, name: String, loop: Boolean, force: Boolean = false) {
        playAnimation(track, name, loop, force, false)
    }

    /** Walks to node [node] and idles there a while; returns the idle's duration (ms). */
    private fun waitFor(node: Int): Int {
        addRouteToNode(node)
        // Durations run from 3000 to 7999.
        val duration = 3000 + random.nextInt(5000)
        commands.add(Pair(2, duration))
        return duration
    }

    companion object
}
