/*
 * Scripts an avatar that sits on a bench, cycles through sampled idles and then stands up, driving
 * AvatarController's (state, argument) queue with SINJA_SIT, SINJA_STAND_UP and SINJA_ACTION.
 * onStart queues the approach, the sit and a first feed-chicken idle. After that, fillCommands
 * adds one sampled idle per call until the completion event sets standUpRequested or elapsedTime
 * exceeds 120. awaitingPose links setState2 and onUpdate: each ACTION re-arms it, and onUpdate
 * clears it after alarming nearby chickens once per feed-chicken play.
 */
package app.character

import core.DebugFlags
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.spine.SpineTrackEntry
import sampling.TypedWeightedSampler as WeightedSampler
import app.actor.DeferredBodyActor as SkeletonCreature

class BenchSitBehavior(scene: Scene?, obj: SkeletonCreature, private val mood: MoodTracker) : AvatarController(scene, obj) {
    /**
     * Reciprocal of speedScale, taken at construction; used for every animation in the list below.
     */
    private var speedScale4 = 1/speedScale
    private val animations: Array<String> = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")
    /**
     * Weights 1, 1 and 2 over indices 1, 2 and 3, so feed-chicken carries the largest weight.
     */
    private val actionManager = WeightedSampler(arrayOf(Pair(1f, 1), Pair(1f, 2), Pair(2f, 3)))
    private var standUpRequested = false
    private var awaitingPose = true

    init {
        setDirectionMode(1)
        onCompleteEvent.add({ e: Event ->
            standUpRequested = true
            commands.add(Pair(9, 0))
        })
    }

    override fun speedForAnim(track: Int, name: String): Float {
        val isManaged = animations.contains(name)
        return if (isManaged) speedScale4 else super.speedForAnim(track, name)
    }

    override fun setState2(value: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) {
            Logger.log("===" + actor.name + ".setState(" + stateName(value) + ", " + arg + ")")
        }
        if (value < SINJA_SIT) {
            super.setState2(value, arg)
            return
        }
        stateId = value
        stateArg = arg
        when (value) {
            SINJA_SIT -> {
                // value equals SINJA_SIT here, so index 0, bench_sit, always plays.
                playAnimation(0, animations[value - SINJA_SIT], false)
            }
            SINJA_STAND_UP -> {
                playAnimation(0, animations[0], false, false, true)
            }
            SINJA_ACTION -> {
                awaitingPose = true
                playAnimation(0, animations[stateArg], false)
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Only bench_sit repeated into itself gets the short 0.1 blend.
        if (cur == next && cur == animations[0]) {
            return 0.1f
        }
        return super.getMixDuration(cur, next)
    }

    override fun fillCommands() {
        // Either trigger switches the queue to the exit sequence; otherwise a single sampled idle
        // is added.
        if (standUpRequested == true || elapsedTime > 120f) {
            commands.add(Pair(SINJA_STAND_UP, 0))
            commands.add(Pair(14, 2))
            commands.add(Pair(1004, 0))
            commands.add(Pair(5, 0))
        } else {
            commands.add(Pair(SINJA_ACTION, actionManager.next()))
        }
    }

    override fun onStart() {
        commands.add(Pair(1001, 0))
        commands.add(Pair(1002, 0))
        commands.add(Pair(1005, 0))
        if (mood.checkDawn()) {
            commands.add(Pair(1007, 0))
        }
        val avatarDirection = -30 * random.nextFloat()
        commands.add(Pair(12, avatarDirection.toInt() - 20))
        commands.add(Pair(11, 34))
        commands.add(Pair(SINJA_SIT, 0))
        // Starts the stay with a feed-chicken idle (index 3) before any sampled ones.
        commands.add(Pair(SINJA_ACTION, 3))

        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val dtSec = dt * 0.001f
        // The range covers all three bench states.
        if (stateId in SINJA_SIT..SINJA_ACTION) {
            // Track 0 may have no entry, hence the null check before its progress is read.
            val track0: SpineTrackEntry? = trackEntries[0]
            // halfway through the feed-chicken animation, alert the chickens once
            if (stateArg == 3 && awaitingPose && track0 != null && track0.trackTime / track0.trackDuration > 0.5f) {
                // With a null scene or flock no alarm is raised, yet awaitingPose is still cleared
                // below.
                scene?.chickenFlock?.alarmNearbyChickens(34)
                awaitingPose = false
            }
            advanceWalk(0, dtSec)
        }
    }

    override fun stateName(value: Int): String {
        if (value == SINJA_SIT) {
            return "SIT"
        } else if (value == SINJA_STAND_UP) {
            return "GETUP"
        } else if (value == SINJA_ACTION) {
            return "ACTION"
        }
        return super.stateName(value)
    }

    override fun getRotationAnimation(walkAnim: String, stopCycle: Boolean): String? {
        // Only bench_sit gets the rotation/rotation stop animation; other names go to the base
        // controller.
        return if (walkAnim == animations[0]) if (stopCycle) "rotation/rotation" else null else super.getRotationAnimation(walkAnim, stopCycle)
    }

    companion object {
        const val SINJA_SIT = 2000
        const val SINJA_STAND_UP = SINJA_SIT + 1
        const val SINJA_ACTION = SINJA_SIT + 2
    }
}
