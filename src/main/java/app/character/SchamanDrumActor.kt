/*
 * Controls a shaman character who walks part of the way between two random route nodes, drums
 * through a chain of track-0 animations, then leaves. onStart queues the walk and the start, idle
 * and dance states. onEventComplete calls playDrumSequence, which replaces the queue with the
 * finish and joy-jump animations, the exit states and a mood boost. If the chain simply runs out,
 * planActions queues only the finish animation and the exit. onEnter creates the "buben" drum
 * actor.
 */
package app.character

import app.actor.DeferredBodyActor
import core.DebugFlags
import core.Logger
import app.gfx.Vec2
import app.landscape.spine.SpineBodyController
import rs.lib.mp.spine.SpineObject

class SchamanDrumActor(scene: Scene, obj: DeferredBodyActor, private val mood: MoodTracker) : AvatarController(scene, obj) {
    private val frameDuration = 1f / speedScale
    private val animationNames = arrayOf("schaman/start", "schaman/finish", "schaman/idle", "schaman/dance", "joy/joy_jump")

    init {
        setDirectionMode(1)
        onCompleteEvent.add {
            playDrumSequence()
        }
    }

    private fun playDrumSequence() {
        // Completions redirect the queue only while track 0 plays one of these animations.
        if (!animationNames.contains(trackAnims[0])) return
        queue.clear()
        queue.add(Pair(2000, 1))
        queue.add(Pair(2000, 4))
        queue.add(Pair(14, 2))
        queue.add(Pair(1004, 0))
        queue.add(Pair(5, 0))
        // Only this path raises mood; the planActions exit does not.
        mood.addMood(0.5f)
    }

    override fun speedForAnim(trackIndex: Int, animation: String): Float {
        for (name in animationNames) {
            if (name == animation) return frameDuration
        }
        return super.speedForAnim(trackIndex, animation)
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) Logger.log("===${body.name}.setState(${stateName(state)}, $arg)")
        if (state < 2000) {
            super.setState(state, arg)
            return
        }

        stateId = state
        stateArg = arg

        if (state == 2000) {
            // stateArg indexes animationNames: 0 start, 1 finish, 2 idle, 3 dance, 4 joy jump.
            playAnimation(0, animationNames[stateArg], false)
            // Обнулить скорость по X и Z
            val zero = Vec2(0f)
            // Only the X and Z velocity components (indices 0 and 2) are cleared, so the character
            // stops moving across the ground while drumming.
            velocity.data[0] = zero.x
            velocity.data[2] = zero.y
        }
    }

    override fun planActions() {
        // Завершающая анимация
        queue.add(Pair(2000, 1))

        queue.add(Pair(14, 2))
        queue.add(Pair(1004, 0))
        queue.add(Pair(5, 0))
    }

    override fun onStart() {
        // Рассчитать расстояние перехода с "from" до "to"
        val (from, to) = mapOf(2 to 0, 3 to 1).entries.random()
        val speedScalar = 0.4f + random.nextFloat() * 0.2f
        // The walk covers 40–60% of the vector between the nodes. With scalar 0.5 and a difference
        // of (200, −40), states 12 and 13 get −100 and 20.
        val distance = (routeGraph.getNode(to).position - routeGraph.getNode(from).position) * speedScalar

        queue.add(Pair(1001, 0))
        queue.add(Pair(1002, 0))
        queue.add(Pair(1005, 0))
        if (mood.checkDawn()) queue.add(Pair(1007, 0))
        if (to == 1) queue.add(Pair(1, 3))
        queue.add(Pair(12, -distance.x.toInt()))
        queue.add(Pair(13, -distance.y.toInt()))
        queue.add(Pair(11, to))

        // Цикл анимации
        queue.add(Pair(2000, 0))
        queue.add(Pair(2000, 2))
        queue.add(Pair(2000, 3))
        // Half the time an extra idle loop follows the dance.
        if (random.nextBoolean()) queue.add(Pair(2000, 2))

        // Графика
        setFixedDirection(true)
        attachItemToHand2(1, 0, "buben", 0f, 1f, Vec2(0f, -25f))
        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val delta = dt / 1000f
        if (stateId == 2000) {
            advanceAnimation(0, delta)
        }
    }

    override fun stateName(state: Int): String {
        return if (state == 2000) "ACTION"
        else super.stateName(state)
    }

    override fun getRotationAnimation(walkAnim: String, forward: Boolean): String? {
        return if (animationNames.contains(walkAnim)) {
            if (forward) return "rotation/rotation" else null
        } else {
            super.getRotationAnimation(walkAnim, forward)
        }
    }

    override fun onEnter() {
        super.onEnter()
        val handController = SpineBodyController(
            landscape.landscape,
            SpineObject(landscape.renderer)
        ).apply {
            setAtlas("grandpa")
            setSkin("grandpa")
            setFiles(arrayOf("buben.skel"))
            setAnimationName("animation")
        }


        val item = DeferredBodyActor(landscape, handController)
        item.name = "buben"
        item.scale = 1f
        item.runWhenLoaded { scene?.container?.addChild(item) }
    }

    companion object
}
