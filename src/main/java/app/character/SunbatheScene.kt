/*
 * Runs an avatar that lies down at a random spot along the path and cycles through sunbathing
 * poses until it is done. onStart queues the walk to the spot and the start clip. fillCommands
 * adds one random pose command each time it is called. Once ready is set by a completed event, or
 * getElapsedTime passes 120, it queues the closing sequence instead: roll back if lying on the
 * stomach, end, walk to node 2 and leave. setState2 maps states 2000–2006 onto animNames by offset
 * and hands lower states to the base. onUpdate advances track 0 while in them.
 */
package app.character

import app.actor.DeferredBodyActor
import core.DebugFlags
import core.Logger
import app.gfx.Vec2
import kotlin.random.Random
import sampling.WeightedSampler

/**
 * Avatar sunbathing next to the path.
 */
class SunbatheScene(scene: Scene, obj: DeferredBodyActor, mood: MoodTracker) : AvatarController(scene, obj) {
    /**
     * Indexed by state − 2000: entries 4 and 5 (states 2004 and 2005) are the stomach poses, and
     * entry 6 (2006) rolls back.
     */
    private val animNames =
        arrayOf(
            "sunbathe/start",
            "sunbathe/end",
            "sunbathe/idle",
            "sunbathe/idle2",
            "sunbathe/idle_stomach",
            "sunbathe/rotation",
            "sunbathe/rotation2",
        )

    /**
     * speedForAnim returns this for every sunbathe clip, cancelling speedScale so these clips
     * effectively play at 0.75. Example: speedScale 1.5 gives 0.5.
     */
    private val walkSpeedScale = 0.75f / this.speedScale

    internal var ready = false

    init {
        this.setMode(1)

        onCompleteEvent.add {
            ready = true
        }
    }

    override fun speedForAnim(
        track: Int,
        name: String,
    ): Float = if (name in animNames) walkSpeedScale else super.speedForAnim(track, name)

    override fun setState2(
        state: Int,
        arg: Int,
    ) {
        if (DebugFlags.verbose && this.isDebugTarget()) {
            Logger.debug("===" + this.actor.name + ".setState(" + stateName(state) + ", " + arg + ")")
        }

        // states below 2000 belong to the base controller
        if (state < 2000) {
            super.setState2(state, arg)
            return
        }

        this.setStateId(state)
        this.setStateArg(arg)

        when (state) {
            2000,
            2001,
            2002,
            2003,
            2004,
            2005,
            2006,
            -> {
                val idx = state - 2000
                playAnimation(0, animNames[idx], false)

                val moveDir = getMoveDirection()
                val spineWorldMovement = Vec2(0f)
                moveDir.values[0] = spineWorldMovement.x
                moveDir.values[2] = spineWorldMovement.y
            }
        }
    }

    companion object {}

    override fun fillCommands() {
        val flipAnims = listOf(animNames[4], animNames[5])

        val isFlipped = getCurrentAnimNames()[0] in flipAnims

        // The ending first queues 2006 if the last clip left the avatar on its stomach, so it
        // rolls back before the stop clip.
        if (ready || getElapsedTime() > 120f) {
            if (isFlipped) getCommands().add(Pair(2006, 0))

            getCommands().add(Pair(2001, 0))
            queueWalkToNode(2)

            getCommands().add(Pair(1004, 0))
            getCommands().add(Pair(5, 0))
        } else {
            if (isFlipped) {
                // Weights 3 to 1: a 75% chance to stay on the stomach (2004) and 25% to roll back
                // (2006).
                val flipGuess = WeightedSampler(arrayOf(Pair(3f, 0), Pair(1f, 1)))

                if ((flipGuess.next() as Int) == 0) {
                    getCommands().add(Pair(2004, 0))
                } else {
                    getCommands().add(Pair(2006, 0))
                }
            } else {
                // Weights 2, 2, 1: 40% idle 1, 40% idle 2 and 20% rolling onto the stomach.
                val normalGuess = WeightedSampler(arrayOf(Pair(2f, 0), Pair(2f, 1), Pair(1f, 2)))

                when (normalGuess.next() as Int) {
                    0 -> {
                        getCommands().add(Pair(2002, 0))
                    }

                    1 -> {
                        getCommands().add(Pair(2003, 0))
                    }

                    else -> {
                        getCommands().add(Pair(2005, 0))
                    }
                }
            }
        }
    }

    override fun onStart() {
        // Each entry pairs a node with the node the spot lies toward: 2 → 0 or 3 → 1.
        val spotCandidates = mapOf(2 to 0, 3 to 1)

        val spotPair = spotCandidates.entries.random(Random)
        // The ratio is drawn from 0.4 to 0.6. Example: nodes 60 apart on x with ratio 0.5 give
        // delta.x 30.
        val relativeRatio = 0.4f + 0.2f * getRandom().nextFloat()

        // spot lies part of the way between the two nodes
        val delta =
            (
                getPathGraph().getNode(spotPair.value).getPosition() -
                    getPathGraph().getNode(spotPair.key).getPosition()
            ).scale(relativeRatio)

        getCommands().add(Pair(1001, 0))
        getCommands().add(Pair(1003, 0))
        getCommands().add(Pair(1005, 0))

        // For the 3 → 1 pair the avatar first walks to node 3.
        if (spotPair.value == 1) {
            getCommands().add(Pair(1, 3))
        }

        // The offsets are negated and truncated to whole units before they go to commands 12 and
        // 13; command 11 then gets the target node.
        getCommands().add(Pair(12, -delta.x.toInt()))
        getCommands().add(Pair(13, -delta.y.toInt()))
        getCommands().add(Pair(11, spotPair.value))

        getCommands().add(Pair(2000, 0))

        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)

        // dt arrives in milliseconds; updateTrack gets seconds.
        val delta = dt / 1000f

        when (getStateId()) {
            2000, 2001, 2002, 2003, 2004, 2005, 2006 -> {
                updateTrack(0, delta)
            }
        }
    }

    override fun stateName(idx: Int): String {
        val name =
            when (idx) {
                2000 -> "SUNBATHE_START"
                2001 -> "SUNBATHE_STOP"
                2002 -> "IDLE_1"
                2003 -> "IDLE_2"
                2004 -> "IDLE_FLIPPED"
                2005 -> "ROTATION_TO"
                2006 -> "ROTATION_FROM"
                else -> super.stateName(idx)
            }
        return name
    }

    override fun getRotationAnimation(
        walkAnim: String,
        backwards: Boolean,
    ): String? {
        // The end clip turns with "rotation/rotation" only when walking backwards; forwards there
        // is no turn animation.
        return if (walkAnim == animNames[1]) {
            if (backwards) "rotation/rotation" else null
        } else {
            super.getRotationAnimation(walkAnim, backwards)
        }
    }
}
