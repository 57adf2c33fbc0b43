/*
 * Drives a character that walks between random graph points and plays short mini-scene clips
 * between the walks. onStart places the body at point 2, queues the opening states and picks one
 * of two point lists. fillCommands then adds to the queue: a route to a reachable point from that
 * list, followed by 2 to 4 ACTION0 entries whose argument indexes miniSceneAnims. After 90 seconds
 * of elapsed time it routes to node 2 instead. The playback speed of those clips follows
 * mood.fatigue, which is read each frame.
 */
package app.character

import core.DebugFlags
import core.Logger
import sampling.IntSampler
import app.actor.DeferredBodyActor

class MiniSceneCreature(
    scene: Scene?,
    obj: DeferredBodyActor,
    private val mood: MoodTracker
) : AvatarController(scene, obj) {

    /**
     * Only onStart assigns this, and fillCommands reads it, so calling fillCommands before onStart
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var points: List<Int>
    private val sampler = IntSampler(2)
    private var moodAlpha = 1f
    private val miniSceneAnims = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
    )

    init {
        directionMode = 1
        walkScale = 0.65f
        // Whenever onCompleteEvent fires, rebuildTaskList replaces whatever is still queued.
        onCompleteEvent.add { rebuildTaskList() }
    }

    private fun rebuildTaskList() {
        // 1004 and 5 are the last two entries this method queues, so the rebuild does not restart
        // while that closing sequence is running.
        if (stateId in listOf(1004, 5)) return
        // Drops pending routes and actions from fillCommands before queuing the fixed five-step
        // sequence.
        commands.clear()
        commands.add(Pair(1008, 0))
        commands.add(Pair(14, 2))
        commands.add(Pair(1009, 0))
        commands.add(Pair(1004, 0))
        commands.add(Pair(5, 0))
    }

    override fun speedForAnim(trackIndex: Int, name: String): Float {
        return when (name) {
            in miniSceneAnims -> moodAlpha
            else -> super.speedForAnim(trackIndex, name)
        }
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
                // stateArg indexes miniSceneAnims directly, so it must be 0 to 6. fillCommands
                // supplies it from the sampler, bounded by the array size.
                playAnim(
                    trackIndex = 0,
                    name = miniSceneAnims[stateArg],
                    reset = false
                )
            }
        }
    }

    override fun fillCommands() {
        if (elapsedTime() > 90f) {
            addRouteToNode(2)
            commands.add(Pair(1004, 0))
            commands.add(Pair(5, 0))
        } else {
            // retry random points until one can be reached
            var state: Int
            // Loops until addRouteToNode returns non-zero; if no listed point can be reached this
            // never ends.
            do {
                val target = points.random()
                state = addRouteToNode(target)
            } while (state == 0)

            // The upper bound is exclusive, so 2, 3 or 4 actions follow each route.
            val actFor = rng.nextInt(2, 5)
            for (i in 0 until actFor) {
                val arg = sampler.nextInt(miniSceneAnims.size)
                commands.add(Pair(ACTION0, arg))
            }
        }
    }

    override fun onStart() {
        val v = graph.getPoint(2).position

        actor.worldX = v.x
        actor.worldZ = v.y + 2
        spineBody.alpha = 0f

        commands.add(Pair(1001, 0))
        commands.add(Pair(1002, 0))
        commands.add(Pair(1005, 0))
        if (mood.checkDawn()) {
            commands.add(Pair(1007, 0))
        }

        if (rng.nextBoolean()) {
            points = listOf(7, 9, 34, 2, 3, 18)
        } else {
            points = listOf(1, 23, 0, 5)
        }

        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // This is linear in fatigue: fatigue 0 gives 0.7 and fatigue 1 gives 0.5, so the
        // mini-scene clips slow down as fatigue rises.
        moodAlpha = -0.19999999f * mood.fatigue + 0.7f
        val dtSec = 0.001f * dt
        when (stateId) {
            ACTION0 -> updateAnim(0, dtSec)
        }
    }

    override fun stateName(state: Int): String {
        return when (state) {
            ACTION0 -> "ACTION"
            else -> super.stateName(state)
        }
    }

    override fun getRotationAnimation(walkAnim: String, ltr: Boolean): String? {
        if (walkAnim in miniSceneAnims) {
            // The rotation clip applies only to left-to-right turns out of a mini-scene clip, and
            // every other case goes to the base.
            if (ltr) {
                return "rotation/rotation"
            }
        }
        return super.getRotationAnimation(walkAnim, ltr)
    }

    override fun onEnter() {
        super.onEnter()
        createUmbrella()
    }

    companion object {
        private const val ACTION0 = 2000
    }
}
