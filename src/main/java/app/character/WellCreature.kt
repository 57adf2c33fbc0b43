/*
 * Scripts one round trip: from graph point 2 to point 33, a take-water action, then back to point
 * 2. onStart queues the whole trip once, and fillCommands never adds to it. During TAKE_WATER the
 * character plays its clip and a separate well actor, found by name in the parent container, plays
 * its own clip. onUpdate advances both, and when the character's clip ends it moves to state 3.
 * Walk clip choice and walk speed are overridden for the bucket-carrying clips.
 */
package app.character

import app.gfx.Vec2
import core.DebugFlags
import core.Logger
import rs.lib.mp.spine.SpineObject
import app.actor.DeferredBodyActor

class WellCreature(scene: Scene?, obj: DeferredBodyActor) : AvatarController(scene, obj) {
    private val spine: SpineObject
        get() = wellObject.bodyController.displayObject as SpineObject

    init {
        directionMode = 1
    }

    /**
     * This lookup runs on every access, and the cast throws if no child named "well_spn" of that
     * type exists.
     */
    private val wellObject: DeferredBodyActor
        get() = parentContainer.getChildByName("well_spn") as DeferredBodyActor

    override fun currentSpeed(): Float {
        // With nothing playing on track 0 the speed is 0. Well walk clips move at walkSpeed times
        // runSpeed instead of the base speed.
        val anim = spineBody.state.getCurrent(0)?.animationName ?: return 0f
        if (anim.startsWith("well/") && "walk" in anim) {
            return walkSpeed * runSpeed
        }
        return super.currentSpeed()
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug()) Logger.debug("===${actor.name}.setState(${stateName(state)}, $arg)")
        if (state < ACTION0) {
            return super.setState(state, arg)
        }
        stateId = state
        stateArg = arg
        when (state) {
            ACTION0 -> {
                playAnim(
                    trackIndex = 0,
                    name = "well/take_water",
                    reset = false
                )
                // The well's clip starts in the same call as the character's, so the track-time
                // copy in onUpdate begins from a shared start.
                spine.setAnimation(0, "animation", false, false)
                val moveDir = getMoveDirection()
                // Zeroes the x and z components of the velocity.
                val v = Vec2(0f)
                moveDir.values[0] = v.x
                moveDir.values[2] = v.y
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Leaving home cuts straight into the clip with no mix, while entering home blends over
        // 0.25.
        if (next.endsWith("home_out")) return 0f
        if (next.endsWith("home_in_45")) return 0.25f
        return super.getMixDuration(cur, next)
    }

    /**
     * This is empty because onStart has already queued the full round trip.
     */
    override fun fillCommands() {
    }

    override fun onStart() {
        val v = graph.getPoint(2).position

        actor.worldX = v.x
        actor.worldZ = v.y + 2
        spineBody.alpha = 0f

        commands.add(Pair(1001, 0))
        commands.add(Pair(1002, 0))
        commands.add(Pair(1005, 0))

        // The queued order is: out to point 33, take water, back to point 2, then states 1004 and
        // 5.
        addPath(2, 33)
        commands.add(Pair(ACTION0, 0))
        addPath(33, 2)
        commands.add(Pair(1004, 0))
        commands.add(Pair(5, 0))

        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        when (stateId) {
            ACTION0 -> {
                // keep the well animation in step with the character's track
                val spineTrackEntry = trackEntries()[0]
                val current = spine.state.getCurrent(0)
                if (spineTrackEntry != null && current != null) {
                    current.trackTime = spineTrackEntry.trackTime
                }
                // A missing track entry counts as a finished clip, so the state never waits on an
                // empty track.
                if (spineTrackEntry == null || spineTrackEntry.isComplete()) {
                    setState(3)
                }
            }
        }
    }

    companion object {
        private const val ACTION0 = 2000
    }

    override fun stateName(state: Int): String {
        return when (state) {
            ACTION0 -> "TAKE_WATER"
            else -> super.stateName(state)
        }
    }

    override fun getWalkAnimation(who: Float, ltr: Boolean): String {
        // Bucket clips apply only while the current clip is plain "walk". Below a who of 20,
        // left-to-right uses the full bucket unless variant() is 1, and right-to-left always uses
        // the empty bucket. From 20 up, the diagonal clips are used. Example: who 10, ltr true and
        // variant 0 give "well/walk_full_bucket".
        val s = if (currentAnim() == "walk") {
            if (ltr) {
                if (who < 20f) {
                    if (this.variant() != 1) {
                        "well/walk_full_bucket"
                    } else {
                        "well/walk_empty_bucket"
                    }
                } else {
                    "well/diagonal_walk_45"
                }
            } else {
                if (who < 20f) {
                    "well/walk_empty_bucket"
                } else {
                    "well/diagonal_walk_from_45"
                }
            }
        } else super.getWalkAnimation(who, ltr)
        return s
    }

    override fun getHomeInAnimPair(): Pair<String, String> {
        return Pair("well/home_in_45", "open_home_in_well")
    }

    override fun getHomeOutAnimPair(): Pair<String, String> {
        // Called for its side effects too: resets direction mode and pose before leaving home.
        directionMode = 1
        resetPose()
        return Pair("well/home_out", "open_home_out")
    }

}
