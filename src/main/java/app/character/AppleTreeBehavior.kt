/*
 * Scripts an avatar's visit to an apple tree as a queue of (state, argument) commands, extending
 * AvatarController with two states of its own, ACTION and PINT. onStart fills the queue with a
 * random run of kicks and shakes that ends in a juggle. setState2 plays the matching avatar
 * animation and, for kicks and shakes, also drives the tree's own Spine skeleton in step. State
 * ids below ACTION go to the base controller unchanged. When the completion event fires,
 * refillQueue replaces whatever is still queued with a fixed closing sequence, unless the state is
 * already 1004 or 5.
 */
package app.character

import app.gfx.Vec2
import core.DebugFlags
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.spine.SpineObject
import app.actor.DeferredBodyActor as SkeletonCreature

class AppleTreeBehavior(scene: Scene?, obj: SkeletonCreature, private val mood: MoodTracker) : AvatarController(scene, obj) {
    /**
     * Avatar animations indexed by the ACTION argument: arguments 0 to 2 pair with the tree
     * animations below, while 3 and 4 play on the avatar alone.
     */
    private val sceneAnimations: Array<String> = arrayOf("mini_scene/kick_the_apple_tree", "mini_scene/shake_apple_tree", "mini_scene/shake_apple_tree_mega", "mini_scene/juggle apples", "mini_scene/look_in_the_sky")
    private val actionAnimations: Array<String> = arrayOf("kick_apple_tree", "shake_apple_tree", "shake_apple_tree_mega", "shake_apple_tree_mega2")
    /**
     * Looked up by name on every access, so the cast throws unless the child named tree_spn is a
     * SkeletonCreature.
     */
    private val treeCreature: SkeletonCreature
        get() = skeletonContainer.getChildByName("tree_spn") as SkeletonCreature
    private val spineObject3: SpineObject
        get() = treeCreature.bodyCon.content as SpineObject
    /**
     * Reciprocal of speedScale, taken once at construction; speedForAnim returns it for every
     * scene animation.
     */
    private var speedScale2 = 1 / speedScale

    init {
        setDirectionMode(1)
        onCompleteEvent.add({ event: Event -> refillQueue() })
    }

    private fun refillQueue() {
        // In state 1004 or 5 the queue is left as it is; otherwise any remaining actions are
        // dropped and the fixed sequence below replaces them.
        val useSuperRefill = listOf(1004, 5).contains(stateId)
        if (useSuperRefill) {
            return
        }
        commands.clear()
        commands.add(Pair(1008, 0))
        commands.add(Pair(14, 2))
        commands.add(Pair(1009, 0))
        commands.add(Pair(1004, 0))
        commands.add(Pair(5, 0))
    }

    override fun speedForAnim(track: Int, name: String): Float {
        val isScene = sceneAnimations.contains(name)
        return if (isScene) speedScale2 else super.speedForAnim(track, name)
    }

    override fun setState2(value: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) {
            Logger.log("===" + actor.name + ".setState(" + stateName(value) + ", " + arg + ")")
        }
        if (value < ACTION) {
            super.setState2(value, arg)
            return
        }
        stateId = value
        stateArg = arg
        when (value) {
            ACTION -> {
                // zero the x and z components of the velocity
                val v = velocity
                val zero = Vec2(0f)
                v.data[0] = zero.x
                v.data[2] = zero.y
                // The argument picks the scene: for example, arg 1 plays
                // mini_scene/shake_apple_tree here and shake_apple_tree on the tree.
                playAnimation(0, sceneAnimations[stateArg], false)
                if (stateArg < 3) {
                    spineObject3.setAnimation(0, actionAnimations[stateArg], false, false)
                }
            }
            PINT -> {
                // zero the x and z components of the velocity
                val v = velocity
                val zero = Vec2(0f)
                v.data[0] = zero.x
                v.data[2] = zero.y
                // PINT reuses the mega shake scene but pairs it with the tree's second mega
                // animation, index 3.
                playAnimation(0, sceneAnimations[2], false)
                spineObject3.setAnimation(0, actionAnimations[3], false, false)
            }
        }
    }

    override fun fillCommands() {
        commands.add(Pair(14, 2))
        commands.add(Pair(1004, 0))
        commands.add(Pair(5, 0))
    }

    override fun onStart() {
        commands.add(Pair(1001, 0))
        commands.add(Pair(1002, 0))
        commands.add(Pair(1005, 0))
        if (mood.checkDawn()) {
            commands.add(Pair(1007, 0))
        }
        commands.add(Pair(14, 8))
        // The upper bound is exclusive, so this gives 1 or 2, and the inclusive loop then queues 2
        // or 3 kicks; half the time a kick is followed by a look at the sky (arg 4).
        val actionCount = random.nextInt(1, 3)
        if (actionCount >= 0) {
            for (i in 0..actionCount) {
                commands.add(Pair(ACTION, 0))
                if (random.nextBoolean()) {
                    commands.add(Pair(ACTION, 4))
                }
            }
        }
        // Gives 3 to 5, so 4 to 6 picks follow, each equally likely to be a shake, a mega shake or
        // a PINT.
        val pintCount = random.nextInt(3, 6)
        if (pintCount >= 0) {
            for (i in 0..pintCount) {
                when (random.nextInt(3)) {
                    0 -> commands.add(Pair(ACTION, 1))
                    1 -> commands.add(Pair(ACTION, 2))
                    2 -> commands.add(Pair(PINT, 0))
                }
            }
        }
        // The juggle always closes the run and is queued before super.onStart runs.
        commands.add(Pair(ACTION, 3))
        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val delta = dt / 1000f
        // dt is divided by 1000 first; the walk track advances only during ACTION and PINT.
        if (stateId in ACTION..ACTION + 1) {
            advanceWalk(0, delta)
        }
    }

    override fun stateName(value: Int): String {
        if (value == ACTION) {
            return "ACTION"
        }
        return super.stateName(value)
    }

    override fun getRotationAnimation(walkAnim: String, stopCycle: Boolean): String? {
        val isScene = sceneAnimations.contains(walkAnim)
        // Scene animations stop with rotation/rotation when stopCycle is set and have no rotation
        // animation otherwise.
        return if (isScene) if (stopCycle) "rotation/rotation" else null else super.getRotationAnimation(walkAnim, stopCycle)
    }

    override fun onEnter() {
        super.onEnter()
        createUmbrella()
    }

    companion object {
        /**
         * setState2 forwards every lower id to super, so both custom states sit at or above this
         * value.
         */
        private const val ACTION = 2000
        private const val PINT = ACTION + 1
    }
}
