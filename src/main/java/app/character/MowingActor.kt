/*
 * Runs a mowing routine on AvatarController's command state machine, with no treasure branch.
 * onStart places the actor part way between route nodes 0 and 2, and setState plays the three
 * mowing states (codes from 2000). fillCommands keeps queuing 300-unit MOWS stretches until
 * completion or 120 seconds, then the ending. onUpdate moves the body during the mow loop and ends
 * each stretch on distance, completion or timeout.
 */
package app.character

import app.actor.DeferredBodyActor
import core.DebugFlags
import core.Direction
import core.Logger
import app.gfx.Vec2
import kotlin.math.abs

class MowingActor(scene: Scene?, obj: DeferredBodyActor, private val mood: MoodTracker) : AvatarController(scene, obj) {
    companion object {
        const val MOWS = 2000
        const val MOW_START = 2001
        const val MOW_END = 2002
    }

    /**
     * Set only by the completion event; it ends the current MOWS stretch and switches fillCommands
     * to the ending.
     */
    internal var ready = false
    /**
     * The first three entries are indexed by state minus MOWS; the last is the mow loop's
     * rotation.
     */
    private val animationNames = arrayOf("mow/mow", "mow/mow_start", "mow/mow_finish", "mow/rotation")
    /**
     * Reset to the current position each time MOWS starts; both the stretch length and the
     * 150-unit side check are measured from it.
     */
    private var mowerPosition = Vec2(0f, 0f)
    private var mowScale = 1f

    init {
        directionMode = 1
        onCompleteEvent.add {
            ready = true
        }
    }

    override fun speedForAnim(trackNo: Int, name: String) = if (animationNames.contains(name)) mowScale else super.speedForAnim(trackNo, name)

    override fun currentSpeed(): Float = sceneSpeed() ?: super.currentSpeed()

    override fun getCurrentSpeed(): Float {
        val te = spineObject.state.getCurrent(0)
        var speed = 0f
        te?.animationName?.let {
            val trackTime = (te.trackTime / te.trackDuration) % 1

            if (it == animationNames[0]) {
                // The body moves only in this slice of the mow loop, at 0.4 of walk speed; a loop
                // fraction of 0.7 moves, while 0.5 yields 0.
                if (0.59574467f <= trackTime && trackTime <= 0.85106385f) {
                    speed = getWalkSpeed() * 0.4f
                }
            } else {
                speed = super.getCurrentSpeed()
            }
        }
        return speed
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.DEBUG && isDebug()) Logger.log("===" + body.name + ".setState(" + stateName(state) + ", " + arg + ")")
        if (state < MOWS) {
            super.setState(state, arg)
            return
        }
        this.stateId = state
        stateArg = arg
        when (state) {
            MOWS -> {
                mowerPosition = currentPos
                playAnimation(0, animationNames[state - MOWS], true)
            }
            MOW_START, MOW_END -> {
                playAnimation(0, animationNames[state - MOWS], false)
            }
        }
    }

    override fun fillCommands() {
        val walking = listOf(animationNames[0]).contains(trackAnims[0])
        if (!ready && !(elapsedTime > 120f)) {
            if (walking) {
                val distToChest = body.worldX - mowerPosition.x
                when {
                    // Beyond 150 units from the stretch start, 1006 is queued with 0 on the
                    // positive side or 1 on the negative side; within 150 nothing is queued, and a
                    // 300-unit MOWS follows either way.
                    distToChest > 0f && abs(distToChest) > 150f -> {
                        commands.add(Pair(1006, 0))
                    }
                    distToChest < 0f && abs(distToChest) > 150f -> {
                        commands.add(Pair(1006, 1))
                    }
                }
                commands.add(Pair(MOWS, 300))
            } else {
                commands.add(Pair(MOW_START, 0))
                commands.add(Pair(MOWS, 300))
            }
        } else {
            commands.add(Pair(MOW_END, 0))
            commands.add(Pair(14, 2))
            commands.add(Pair(1004, 0))
            commands.add(Pair(5, 0))
        }
    }

    override fun onStart() {
        val pathIdx = 0
        // With nextFloat in [0, 1), this value lies in [0.4, 0.6).
        val nodePos = 0.4f + random.nextFloat() * 0.2f
        // Node 0 at (0,0), node 2 at (100,0) and nodePos 0.5 give offset (-50,0); the negated
        // values 50 and 0 go out with commands 12 and 13, pointing from node 0 toward node 2.
        val offset = routeGraph.getNode(pathIdx).position.subtract(routeGraph.getNode(pathIdx + 2).position).scale(nodePos)

        commands.add(Pair(1001, 0))
        commands.add(Pair(1002, 0))
        commands.add(Pair(1005, 0))

        if (mood.isMaxMood()) commands.add(Pair(1007, 0))
        commands.add(Pair(12, -offset.x.toInt()))
        commands.add(Pair(13, -offset.y.toInt()))
        commands.add(Pair(11, pathIdx))
        commands.add(Pair(1006, 1))

        super.onStart()
    }

    override fun onUpdate(dtMs: Long) {
        super.onUpdate(dtMs)
        // A moodScale of 0.5 with speedScale 1 gives 0.85; a higher speedScale slows the mowing
        // animations.
        mowScale = (0.7f + mood.moodScale * 0.3f) / speedScale
        val dt = (dtMs / 1000f)
        when (stateId) {
            MOWS -> {
                val right = Direction.sign(directionValue)
                val speed = getCurrentSpeed()
                // 6 replaces mixTime while the body is outside the moving slice.
                val mixTime = if (speed > 0f) mixTime else 6f
                applyForce(Vec2(right * speed, 0f), mixTime, dt)
                val distToChest = abs(body.worldX - mowerPosition.x)
                // stateArg is the 300-unit budget queued by fillCommands.
                if (ready || elapsedTime > 120f || distToChest >= stateArg) {
                    transitionTo(3)
                }
            }
            MOW_START,
            MOW_END -> {
                advanceAnimation(0, dt)
            }
        }
    }

    override fun stateName(state: Int): String {
        return when (state) {
            MOWS -> "MOWS"
            MOW_START -> "MOW_START"
            MOW_END -> "MOW_END"
            else -> super.stateName(state)
        }
    }

    override fun getRotationAnimation(walkAnim: String, delay: Boolean): String? {
        return when {
            walkAnim == animationNames[0] -> if (delay) animationNames[3] else null
            // mow_start has no case here and uses the base rotation; the listed cases return null
            // when delay is false.
            walkAnim == animationNames[2] -> if (delay) "rotation/rotation" else null
            else -> super.getRotationAnimation(walkAnim, delay)
        }
    }
}
