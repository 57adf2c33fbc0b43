/*
 * Runs a fisherman routine. onStart swaps to the fisherman skeleton, walks through two route nodes
 * and starts fishing. fillCommands then picks idle, sleep, success or a single fail until 120
 * seconds pass, when the stop sequence is queued. setState handles codes 2000 and up and hands
 * lower codes to AvatarController, while onUpdate advances each fishing animation and restores
 * facing after stopping.
 */
package app.character

import app.actor.DeferredBodyActor
import core.DebugFlags
import core.Logger
import kotlin.random.Random
import sampling.Sampler

class FishingActor(scene: Scene?, obj: DeferredBodyActor) : AvatarController(scene, obj) {
    companion object {
        const val SKEL_FISHERMAN = 2000
        const val START_FISHING = 2001
        const val STOP_FISHING = 2002
        const val FISHING_IDLE = 2003
        const val FISHING_IDLE_SLEEP = 2004
        const val FISHING_SUCCESS = 2005
        const val FISHING_FAIL = 2006
    }

    /**
     * Set after the first FISHING_FAIL and never cleared, so a fail is chosen at most once per
     * actor.
     */
    private var hasFailed = false
    private val sampler = Sampler(1)
    private var fishAlpha = 1.0f

    init {
        directionMode = 0
        turnRate = 1f
    }

    /**
     * Stores the value and writes it as the fourth of eight entries in the fish slot's colour
     * transform; the other entries stay fixed.
     */
    private fun setFishAlpha(value: Float) {
        this.fishAlpha = value
        spineObject.setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, value, 0f, 0f, 0f, 0f))
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.DEBUG && isDebug()) Logger.log("===" + body.name + ".setState(" + stateName(state) + ", " + arg + ")")
        if (state < SKEL_FISHERMAN) {
            super.setState(state, arg)
            return
        }
        when (state) {
            SKEL_FISHERMAN -> {
                stateId = state
                // Clears track 0's recorded animation before the skeleton swap, then plays
                // walk_normal on the new skeleton and moves straight to state 3.
                trackAnims[0] = ""
                spineObject.setSkeleton( "fisherman.skel")
                playAnimation(0, "walk_normal")
                transitionTo(3)
            }
            START_FISHING -> {
                // Facing is set to 1 to fish and to 2 while stopping; STOP_FISHING's update sets
                // it back to 1.
                direction = 1
                playAnimation(0, "fishing_start", false, false)
                stateId = state
            }
            STOP_FISHING -> {
                direction = 2
                playAnimation(0, "fishing_finish", false, false)
                setFishAlpha(0f)
                stateId = state
            }
            FISHING_IDLE -> {
                playAnimation(0, "fishing_idle", false, false)
                setFishAlpha(0f)
                stateId = state
            }
            FISHING_IDLE_SLEEP -> {
                playAnimation(0, "fishing_sleep_start", false, false)
                playAnimation(0, "fishing_sleep_idle", false, true)
                playAnimation(0, "fishing_sleep_end", false, true)
                setFishAlpha(0f)
                stateId = state
            }
            FISHING_SUCCESS -> {
                playAnimation(0, "fishing_success", false, false)
                // nextInt(1, 4) excludes 4, so the attachment is fish_1, fish_2 or fish_3.
                spineObject.setAttachment("fish", "fish_" + Random.nextInt(1, 4))
                setFishAlpha(1f)
                // Alpha ends at 1 so the caught fish is fully visible.
                setFishAlpha(1f)
                stateId = state
            }
            FISHING_FAIL -> {
                playAnimation(0, "fishing_fail", false, false)
                setFishAlpha(0f)
                stateId = state
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Checked in order: 0.9 into fishing_start, 0.9 from fishing_finish back to walk_normal,
        // no blend into fishing_fail, and the base class otherwise.
        return if (next == "fishing_start") {
            0.9f
        } else if (cur == "fishing_finish" && next == "walk_normal") {
            0.9f
        } else if (next == "fishing_fail") {
            0f
        } else {
            super.getMixDuration(cur, next)
        }
    }

    override fun fillCommands() {
        // After 120 elapsed, STOP_FISHING is queued followed by the leave commands; otherwise
        // there is one chance in six to fail if no fail has happened yet.
        if (elapsedTime > 120f) {
            commands.add(Pair(STOP_FISHING, 0))
            commands.add(Pair(1, 2))
            commands.add(Pair(1004, 0))
            commands.add(Pair(5, 0))
        } else if (!hasFailed && random.nextInt(6) == 0) {
            commands.add(Pair(FISHING_FAIL, 0))
            hasFailed = true
        } else {
            // Offsets from FISHING_IDLE, so sampler results 0, 1 and 2 give idle, sleep and
            // success.
            val event = 2003 + sampler.nextInt(3)
            commands.add(Pair(event, 0))
        }
    }

    override fun onStart() {
        commands.add(Pair(SKEL_FISHERMAN, 0))
        commands.add(Pair(1002, 0))
        commands.add(Pair(1005, 0))

        // Walks to node 3 and then node 18 before START_FISHING; both walks follow the skeleton
        // change queued first.
        val nodeIdx = 3
        commands.add(Pair(1, nodeIdx))
        commands.add(Pair(1, nodeIdx + 15))
        commands.add(Pair( START_FISHING, 0))

        super.onStart()
    }

    override fun onUpdate(dtMs: Long) {
        super.onUpdate(dtMs)

        // Converts milliseconds to seconds, so 16 ms gives 0.016.
        val dt = (dtMs * 0.001f)
        when (stateId) {
            START_FISHING,
            FISHING_IDLE,
            FISHING_IDLE_SLEEP,
            FISHING_SUCCESS,
            FISHING_FAIL -> {
                advanceAnimation(0, dt)
            }
            STOP_FISHING -> {
                simpleStateUpdate(0, dt) { direction = 1 }
            }
        }
    }

    override fun stateName(state: Int): String {
        return when (state) {
            SKEL_FISHERMAN -> "SKEL_FISHERMAN"
            START_FISHING -> "START_FISHING"
            STOP_FISHING -> "STOP_FISHING"
            FISHING_IDLE -> "FISHING_IDLE"
            FISHING_IDLE_SLEEP -> "FISHING_IDLE_SLEEP"
            FISHING_SUCCESS -> "FISHING_SUCCESS"
            FISHING_FAIL -> "FISHING_FAIL"
            else -> super.stateName(state)
        }
    }
}
