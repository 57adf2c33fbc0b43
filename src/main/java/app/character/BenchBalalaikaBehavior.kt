/*
 * Scripts an avatar sitting on a bench, idling, sleeping or playing the balalaika until it stands
 * up, using AvatarController's (state, argument) command queue with three extra states: SIT, GETUP
 * and ACTION. onStart queues the approach and the sit. Each fillCommands call then appends either
 * one sampled action or, once standing up is due, the closing sequence. The completion event sets
 * standUpRequested, which the next fillCommands call reads. Every frame, onUpdate rescales the
 * bench animations' speed from the mood pulse and advances track 0 while seated.
 */
package app.character

import core.DebugFlags
import core.Logger
import rs.lib.mp.event.Event
import sampling.UniqueSampler
import app.actor.DeferredBodyActor as SkeletonCreature

class BenchBalalaikaBehavior(scene: Scene?, obj: SkeletonCreature, private val mood: MoodTracker) : AvatarController(scene, obj) {
    /**
     * Recomputed in every onUpdate; speedForAnim returns it for the animations listed below.
     */
    private var speedScale3 = 1f
    private val animations: Array<String> = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_3", "bench/bench_idle_apple", "bench/bench_idle_feed_chicken", "bench/bench_sleep_start", "bench/bench_sleep_finish", "bench/bench_sleep", "balalayika/balalayka", "balalayika/balalayka_start", "balalayika/balalayka_finish")
    /**
     * Candidate animation indices with weights; idle_3, sleep and balalaika get lower weights as
     * moodScale or pulse rise, e.g. moodScale 0.8 leaves idle_3 and sleep at 0.2 each against 3
     * for indices 1 and 2.
     */
    private val actionManager = UniqueSampler(arrayOf(Pair(3f, 1), Pair(3f, 2), Pair(1f - mood.moodScale, 3), Pair(0.4f, 4), Pair(1f - mood.moodScale, 6), Pair(1f - mood.pulse, 9)), 2)
    private var standUpRequested = false

    init {
        setDirectionMode(1)
        setWalkScale(0.65f)
        onCompleteEvent.add({ e: Event ->
            standUpRequested = true
            commands.add(Pair(9, 0))
        })
    }

    override fun speedForAnim(track: Int, name: String): Float {
        val isManaged = animations.contains(name)
        return if (isManaged) speedScale3 else super.speedForAnim(track, name)
    }

    override fun setState2(value: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) {
            Logger.log("===" + actor.name + ".setState(" + stateName(value) + ", " + arg + ")")
        }
        if (value < SIT) {
            super.setState2(value, arg)
            return
        }
        stateId = value
        stateArg = arg
        // 0 bench/bench_sit
        // 1 bench/bench_idle_1
        // 2 bench/bench_idle_2
        // 3 bench/bench_idle_3
        // 4 bench/bench_idle_apple
        // 5 bench/bench_idle_feed_chicken
        // 6 bench/bench_sleep_start
        // 7 bench/bench_sleep_finish
        // 8 bench/bench_sleep
        // 9 balalayika/balalayka
        // 10 balalayika/balalayka_start
        // 11 balalayika/balalayka_finish
        when (value) {
            SIT -> {
                // value equals SIT here, so this always plays bench_sit.
                playAnimation(0, animations[value - SIT], false)
            }
            GETUP -> {
                playAnimation(0, animations[0], false, false, true)
            }
            ACTION -> {
                playAnimation(0, animations[stateArg], false)
            }
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Repeating bench_sit blends over 0.1, and switching into the apple idle cuts over with no
        // blend.
        if (cur == next && cur == animations[0]) {
            return 0.1f
        }
        if (next == animations[4]) {
            return 0f
        }

        return super.getMixDuration(cur, next)
    }

    override fun fillCommands() {
        // Stands up when the completion event has asked for it or once elapsedTime passes
        // STAND_UP_TIME; otherwise one sampled action is expanded below.
        if (standUpRequested == true || elapsedTime > STAND_UP_TIME) {
            commands.add(Pair(GETUP, 0))
            commands.add(Pair(14, 2))
            commands.add(Pair(1004, 0))
            commands.add(Pair(5, 0))
        } else {
            val a = actionManager.next()
            // Sleep expands to a start, then 6 to 10 loops of bench_sleep (nextInt gives 5 to 9
            // and the range is inclusive), then a finish.
            if (a == 6) {
                commands.add(Pair(ACTION, 6))
                val v = random.nextInt(5, 10)
                if (v >= 0) {
                    for (i in 0..v) {
                        commands.add(Pair(ACTION, 8))
                    }
                }
                commands.add(Pair(ACTION, 7))
            } else if (a == 9) {
                commands.add(Pair(ACTION, a + 1))
                val v = random.nextInt(2, 4)
                if (v >= 0) {
                    for (i in 0..v) {
                        commands.add(Pair(ACTION, 9))
                    }
                }
                commands.add(Pair(ACTION, a + 2))
            } else {
                // The remaining sampled indices, 1 to 4, play once each.
                commands.add(Pair(ACTION, a))
            }
        }
    }

    override fun onStart() {
        commands.add(Pair(1001, 0))
        commands.add(Pair(1002, 0))
        commands.add(Pair(1005, 0))
        if (mood.checkDawn()) {
            commands.add(Pair(1007, 0))
        }
        // Gives a value in (-30, 0]; toInt truncates toward zero and then 20 is subtracted, so the
        // argument lies between -49 and -20, e.g. 0.5 gives -15 and then -35.
        val avatarDirection = -30 * random.nextFloat()
        commands.add(Pair(12, avatarDirection.toInt() - 20))
        commands.add(Pair(11, 34))
        commands.add(Pair(SIT, 0))
        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // pulse 1 slows the bench animations to 0.75 / speedScale, and pulse 0 gives 1 /
        // speedScale.
        speedScale3 = (1.0f - mood.pulse * 0.25f) / speedScale
        val dtSec = dt * 0.001f
        // The range covers SIT, GETUP and ACTION.
        if (stateId in SIT..ACTION) {
            advanceWalk(0, dtSec)
        }
    }

    override fun stateName(value: Int): String {
        if (value == SIT) {
            return "SIT"
        } else if (value == GETUP) {
            return "GETUP"
        } else if (value == ACTION) {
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
        const val SIT = 2000
        const val GETUP = SIT + 1
        const val ACTION = SIT + 2
        const val STAND_UP_TIME = 120f
    }
}
