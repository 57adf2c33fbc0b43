/*
 * Runs a digging routine on top of AvatarController's numbered-command state machine. onStart
 * queues the opening commands and picks the chest spot. setState handles the four digging states
 * (codes from 2000) and passes lower codes to the base class. fillCommands adds the next batch:
 * more digging, a treasure find or the ending. onUpdate moves the body while the dig loop plays
 * and leaves that state after stateArg units, on completion or after 120 seconds of elapsedTime.
 */
package app.character

import app.actor.DeferredBodyActor
import app.landscape.spine.SpineBodyController
import core.DebugFlags
import core.Direction
import core.Logger
import app.gfx.Vec2
import kotlin.math.abs
import rs.lib.mp.spine.SpineObject

class DiggingActor(scene: Scene?, obj: DeferredBodyActor, private val mood: MoodTracker) : AvatarController(scene, obj) {
    companion object {
        const val DIGS = 2000
        const val DIG_START = 2001
        const val TREASURE = 2002
        const val DIG_END = 2003
    }

    /**
     * Set by the completion event; once true, fillCommands queues the ending and an active DIGS
     * state exits on its next update.
     */
    internal var ready = false
    /**
     * The first four entries are indexed by state minus DIGS; the fifth is used only as the dig
     * loop's rotation.
     */
    private val animationNames = arrayOf("diging/dig", "diging/dig_start", "diging/dig_treasure", "diging/dig_finish", "diging/rotation")
    /**
     * Overwritten with the current position whenever DIGS starts, so distances are measured from
     * where the latest dig stretch began, not from the spot chosen in onStart.
     */
    private var chestPosition = Vec2(0f, 0f)
    private var digScale = 1f

    init {
        directionMode = 1
        onCompleteEvent.add {
            ready = true
            commands.add(Pair(9, 0))
        }
    }

    /**
     * Digging animations play at digScale, which is recomputed every update; all other animations
     * keep the base speed.
     */
    override fun speedForAnim(trackNo: Int, name: String) = if (animationNames.contains(name)) digScale else super.speedForAnim(trackNo, name)

    override fun currentSpeed(): Float = sceneSpeed() ?: super.currentSpeed()

    override fun getCurrentSpeed(): Float {
        val te = spineObject.state.getCurrent(0)
        var speed = 0f
        te?.animationName?.let {
            // Fraction of the current loop: a trackTime of 2.7 over a duration of 1 gives 0.7.
            val trackTime = (te.trackTime / te.trackDuration) % 1

            if (it == animationNames[0]) {
                // The body moves only inside this slice of the dig cycle, at half walk speed;
                // elsewhere, or with no current entry, the result stays 0. The 0.7 above falls
                // inside the slice.
                if (0.67391306f <= trackTime && trackTime <= 0.8152174f) {
                    speed = getWalkSpeed() * 0.5f
                }
            } else {
                speed = super.getCurrentSpeed()
            }
        }
        return speed
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.DEBUG && isDebug()) Logger.log("===" + body.name + ".setState(" + stateName(state) + ", " + arg + ")")
        if (state < DIGS) {
            super.setState(state, arg)
            return
        }
        this.stateId = state
        stateArg = arg
        when (state) {
            DIGS -> {
                chestPosition = currentPos
                // Only DIGS passes true; DIG_START, TREASURE and DIG_END map to entries 1 to 3 and
                // pass false.
                playAnimation(0, animationNames[state - DIGS], true)
            }
            DIG_START, TREASURE, DIG_END -> {
                playAnimation(0, animationNames[state - DIGS], false)
            }
        }
    }

    override fun fillCommands() {
        val walking = listOf(animationNames[0]).contains(trackAnims[0])
        // Until completion or 120 seconds, digging continues; otherwise DIG_END is queued,
        // followed by the same exit commands the treasure branch uses.
        if (!ready && !(elapsedTime > 120f)) {
            if (walking) {
                // While the dig loop plays, a nonzero nextInt(5) (four values out of five) keeps
                // digging, and zero finds the treasure.
                if (random.nextInt(5) != 0) {
                    val distToChest = body.worldX - chestPosition.x
                    when {
                        // More than 75 units away queues 1006 with 0 or 1 by side, then a short
                        // 10-unit DIGS; within 75 units it queues a 140-unit DIGS. For example,
                        // worldX 200 with the chest at 100 gives 100, which is positive and over
                        // 75, so arg 0.
                        distToChest > 0f && abs(distToChest) > 75f -> {
                            commands.add(Pair(1006, 0))
                            commands.add(Pair(DIGS, 10))
                        }
                        distToChest < 0f && abs(distToChest) > 75f -> {
                            commands.add(Pair(1006, 1))
                            commands.add(Pair(DIGS, 10))
                        }
                        else -> commands.add(Pair(DIGS, 140))
                    }
                } else {
                    commands.add(Pair(TREASURE, 0))
                    commands.add(Pair(14, 2))
                    commands.add(Pair(1004, 0))
                    commands.add(Pair(5, 0))
                }
            } else {
                // Not yet in the dig loop, so the start animation plays before the first stretch.
                commands.add(Pair(DIG_START, 0))
                commands.add(Pair(DIGS, 10))
            }
        } else {
            commands.add(Pair(DIG_END, 0))
            commands.add(Pair(14, 2))
            commands.add(Pair(1004, 0))
            commands.add(Pair(5, 0))
        }
    }

    override fun onStart() {
        // Picks one of the two route nodes with equal chance.
        val nodeAtStart = listOf(36, 20).random()

        commands.add(Pair(1001, 0))
        commands.add(Pair(1002, 0))
        commands.add(Pair(1005, 0))

        if (mood.isMaxMood()) commands.add(Pair(1007, 0))
        if (nodeAtStart == 20) {
            // Extends node 20 away from node 3 by 0.99 of their separation. Node 20 at (100,0) and
            // node 3 at (0,0) give offset (99,0) and a chest at (199,0); commands 12 and 13 carry
            // the offset truncated to Int.
            val offset = routeGraph.getNode(nodeAtStart).position.subtract(routeGraph.getNode(3).position).scale(0.99f)
            chestPosition = routeGraph.getNode(nodeAtStart).position.add(offset)
            commands.add(Pair(14, 3))
            commands.add(Pair(12, offset.x.toInt()))
            commands.add(Pair(13, offset.y.toInt()))
            commands.add(Pair(11, nodeAtStart))
        } else {
            chestPosition = routeGraph.getNode(nodeAtStart).position
            commands.add(Pair(14, nodeAtStart))
        }

        super.onStart()
    }

    override fun onUpdate(dtMs: Long) {
        super.onUpdate(dtMs)
        // moodScale 0 gives 0.7 and 1 gives 1.0, and the result is then divided by speedScale, so
        // a speedScale of 2 halves it.
        digScale = (0.7f + mood.moodScale * 0.3f) / speedScale
        val dt = (dtMs / 1000f)
        when (stateId) {
            DIGS -> {
                val right = Direction.sign(directionValue)
                val speed = getCurrentSpeed()
                // When the body is outside the moving slice, 6 is passed in place of mixTime.
                val mixTime = if (speed > 0f) mixTime else 6f
                applyForce(Vec2(right * speed, 0f), mixTime, dt)
                val distToChest = abs(body.worldX - chestPosition.x)
                // stateArg is the distance budget queued by fillCommands, either 10 or 140.
                if (ready || elapsedTime > 120f || distToChest >= stateArg) {
                    transitionTo(3)
                }
            }
            DIG_START,
            DIG_END -> {
                advanceAnimation(0, dt)
            }
            TREASURE -> {
                // Passes a callback that attaches the chest to hand slot data with a (0, 10)
                // offset.
                simpleStateUpdate(0, dt) { attachItemToHand(0, 2, "chest", 0f, 1f, Vec2(0f, 10f)) }
            }
        }
    }

    override fun stateName(state: Int): String {
        return when (state) {
            DIGS -> "DIGS"
            DIG_START -> "DIG_START"
            TREASURE -> "TREASURE"
            DIG_END -> "DIG_END"
            else -> super.stateName(state)
        }
    }

    override fun getRotationAnimation(walkAnim: String, delay: Boolean): String? {
        return when {
            // Rotation animations are returned only when delay is true; otherwise these cases give
            // null.
            walkAnim == animationNames[0] -> if (delay) animationNames[4] else null
            walkAnim == animationNames[2] || walkAnim == animationNames[3] -> if (delay) "rotation/rotation" else null
            else -> super.getRotationAnimation(walkAnim, delay)
        }
    }

    override fun onEnter() {
        super.onEnter()
        // Builds a separate chest body from its own skeleton, names it chest, and adds it to the
        // parent layer's container only after loading; if parentLayer or its container is null, it
        // is never added.
        val bc = SpineBodyController(landscape.landscape, SpineObject(landscape.renderer))
        bc.setAtlas("grandpa")
        bc.setSkin("grandpa")
        bc.setSkeletons(arrayOf("chest.skel"))
        bc.setDefaultAnimation("animation")

        val chest = DeferredBodyActor(landscape, bc)
        chest.name = "chest"
        chest.setScale(1f)
        chest.runWhenLoaded { parentLayer?.container?.addChild(chest) }
    }
}
