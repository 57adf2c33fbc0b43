/*
 * Scripts a character that walks to graph point 35 and chops wood a mood-dependent number of
 * times. It then finishes, collects the firewood and walks back to point 2. onStart queues the
 * entire run up front, and fillCommands adds nothing. setState maps seven custom states, from 2000
 * up, to woodcutter clips on track 0, and onUpdate advances those clips each frame. When
 * onCompleteEvent fires, any chop, fail and idle entries still queued are dropped. onEnter creates
 * an actor named "firewood", the same name the collect step attaches and resetState clears.
 */
package app.character

import app.gfx.Vec2
import app.landscape.spine.SpineBodyController
import core.Clock
import core.DebugFlags
import core.Logger
import kotlin.random.Random
import rs.lib.mp.spine.SpineObject
import app.actor.DeferredBodyActor

class WoodcutterCreature(
    scene: Scene?,
    obj: DeferredBodyActor,
    private val mood: MoodTracker
) : AvatarController(scene, obj) {
    init {
        directionMode = 1
        onCompleteEvent.add { this.onReady() }
    }

    private fun onReady() {
        // Entries for ACTION0, ACTION1, ACTION2 and the base states stay, so finish, collect and
        // the walk home still run after the chop loop is cut short.
        commands.removeAll { listOf(ACTION4, ACTION5, ACTION3, ACTION6).contains(it.first) }
    }
    /**
     * This is the playback speed for the plain chop, first fail and collect clips. It stays 1
     * until onUpdate first sets it.
     */
    private var chopAlpha = 1f

    override fun speedForAnim(trackIndex: Int, name: String): Float {
        // The start, finish, idle and fail_2 clips are not listed, so they keep the base speed.
        return when (name) {
            "woodcutter/choop_wood_collect",
            "woodcutter/choop_wood_fail",
            "woodcutter/choop_wood",
                -> chopAlpha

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
                playAnim(
                    trackIndex = 0,
                    name = "woodcutter/choop_wood_start",
                    reset = false
                )

                val moveDir = getMoveDirection()
                // Zeroes the x and z components of the velocity before chopping starts.
                val v = Vec2(0f)
                moveDir.values[0] = v.x
                moveDir.values[2] = v.y
            }

            ACTION1 -> {
                playAnim(
                    trackIndex = 0,
                    name = "woodcutter/choop_wood_finish",
                    reset = false
                )
            }

            ACTION2 -> {
                playAnim(
                    trackIndex = 0,
                    name = "woodcutter/choop_wood_collect",
                    reset = false
                )
            }

            ACTION3 -> {
                playAnim(
                    trackIndex = 0,
                    name = "woodcutter/choop_wood",
                    reset = false
                )
            }

            ACTION4 -> {
                playAnim(
                    trackIndex = 0,
                    name = "woodcutter/choop_wood_fail",
                    reset = false
                )
            }

            ACTION5 -> {
                playAnim(
                    trackIndex = 0,
                    name = "woodcutter/choop_wood_fail_2",
                    reset = false
                )
            }

            ACTION6 -> {
                playAnim(
                    trackIndex = 0,
                    name = "woodcutter/choop_wood_idle",
                    reset = false
                )

            }
        }
    }

    override fun resetState() {
        super.resetState()
        // Also drops any held "firewood" item, so a reset does not leave it attached.
        clearItems("firewood")
    }

    /**
     * This is empty because onStart queues the whole run.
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
        if (mood.checkDawn()) {
            commands.add(Pair(1007, 0))
        }

        addPath(2, 35)
        commands.add(Pair(ACTION0, 0))
        // The generator is seeded from the clock, so two starts with the same Clock.now() value
        // queue the same chop pattern.
        val random = Random(Clock.now())
        // At least 5 entries are queued. Example: moodScale 0.5 gives 9, while moodScale 0.2 gives
        // 3.6, which truncates to 3 and is raised to 5.
        val chopActionCount = (18 * mood.moodScale).toInt().coerceAtLeast(5)
        for (i in 0 until chopActionCount) {
            // The upper bound is exclusive, so n is 0 to 4. Each entry is FAIL1 or FAIL2 with one
            // chance in five each, and CHOP with three in five.
            var n = random.nextInt(0, 5)
            if (n == 0) {
                commands.add(Pair(ACTION4, 0))
            } else if (n == 1) {
                commands.add(Pair(ACTION5, 0))
            } else {
                commands.add(Pair(ACTION3, 0))
                // && binds tighter than ||. Mood level 1 always adds an IDLE after a chop, level 2
                // adds one when the float is below 0.33, and other levels never do.
                if (mood.moodLevel == 1 || mood.moodLevel == 2 && random.nextFloat() < 0.33f) {
                    commands.add(Pair(ACTION6, 0))
                }
            }
        }
        // Finish and collect are queued after the loop entries, which is what lets onReady strip
        // the loop and still keep these.
        commands.add(Pair(ACTION1, 0))
        commands.add(Pair(ACTION2, 0))
        commands.add(Pair(1006, 1))
        addPath(35, 2)
        commands.add(Pair(1, 2))
        commands.add(Pair(1004, 0))
        commands.add(Pair(5, 0))

        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val dtSec = 0.001f * dt
        // Linear in moodScale: 0 gives 0.8, 0.5 gives 1.0 and 1 gives 1.2.
        chopAlpha = 0.40000004f * mood.moodScale + 0.8f
        when (stateId) {
            ACTION0,
            ACTION1,
            ACTION3,
            ACTION4,
            ACTION5,
            ACTION6 -> {
                updateAnim(0, dtSec)
            }

            ACTION2 -> {
                // Only the collect state passes a block to updateAnim. The block attaches the
                // "firewood" item to a hand with the offsets given here.
                updateAnim(0, dtSec) {
                    attachItemToHand2(
                        0,
                        2,
                        "firewood",
                        0f,
                        1f,
                        Vec2.zero(),
                        Vec2(x = -10f, y = -91f),
                        0.5f
                    )
                }
            }
        }

    }

    companion object {
        private const val ACTION0 = 2000
        private const val ACTION1 = 2001
        private const val ACTION2 = 2002
        private const val ACTION3 = 2003
        private const val ACTION4 = 2004
        private const val ACTION5 = 2005
        private const val ACTION6 = 2006
    }

    override fun stateName(state: Int): String {
        return when (state) {
            ACTION0 -> "START"
            ACTION1 -> "FINISH"
            ACTION2 -> "COLLECT"
            ACTION3 -> "CHOP"
            ACTION4 -> "FAIL1"
            ACTION5 -> "FAIL2"
            ACTION6 -> "IDLE"
            else -> super.stateName(state)
        }
    }

    override fun getRotationAnimation(walkAnim: String, ltr: Boolean): String? {
        // ltr is ignored here: both the finish and collect clips turn with the rotation clip.
        return when (walkAnim) {
            "woodcutter/choop_wood_finish",
            "woodcutter/choop_wood_collect",
                -> {
                "rotation/rotation"
            }

            else -> super.getRotationAnimation(walkAnim, ltr)
        }

    }

    override fun onEnter() {
        super.onEnter()
        val controller = SpineBodyController(
            landscape = landscape.landscape,
            spine = SpineObject(landscape.renderer)
        )
        controller.setPath("grandpa")
        controller.setAtlasName("grandpa")
        controller.setSkeletonFiles(arrayOf("firewood.skel"))
        controller.setDefaultAnimation("animation")
        val firewood = DeferredBodyActor(landscape, controller)
        firewood.name = "firewood"
        firewood.setScale(1.0f)
        // The actor joins the view container only once it has loaded. If view or its container is
        // null at that point, it is not added.
        firewood.runWhenLoaded { ->
            view?.container?.addChild(firewood)
        }

    }
}
