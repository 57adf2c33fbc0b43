/*
 * Controls a character with a basket who walks to route node 36. On each planning round it then
 * idles, thinks or plucks while stepping toward that node's position. Any onCompleteEvent sets
 * pluckTriggered, after which planActions queues the exit; an elapsedTime above 120 forces the
 * exit too. Custom states 2000 and 2001 play the two animationNames entries, advanced by hand in
 * onUpdate at frameDuration speed. onEnter builds a separate "basket" actor from the grandpa
 * atlas.
 */
package app.character

import app.actor.DeferredBodyActor
import core.DebugFlags
import core.Logger
import app.gfx.Vec2
import app.landscape.spine.SpineBodyController
import rs.lib.mp.spine.SpineObject
import sampling.WeightedSampler

class MushroomPluckActor(scene: Scene, obj: DeferredBodyActor, private val mood: MoodTracker): AvatarController(scene, obj) {
    private var pluckTriggered = false
    private val animationNames = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")
    private var targetPoint = Vec2(0f, 0f)
    /**
     * Computed once at construction; speedForAnim returns it only for the two mushroom animations.
     */
    private var frameDuration = 1f / speedScale
    /**
     * Used both as the route node index of the target point and as the argument of state 11.
     */
    private val reachOffset = 36

    init {
        setDirectionMode(1)

        // Any event from onCompleteEvent marks the pluck as done, so the next planActions call
        // takes the finishing branch.
        onCompleteEvent.add {
            pluckTriggered = true
            queue.add(Pair(9, 0))
        }
    }

    override fun speedForAnim(trackIndex: Int, animation: String): Float {
        if (animationNames.contains(animation)) {
            return frameDuration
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

        // 2000 — раздумья, 2001 — сбор
        when (state) {
            2000, 2001 -> {
                // state − 2000 indexes animationNames, so 2000 plays "it_seemed" and 2001 plays
                // "pluck_the_mushroom".
                playAnimation(0, animationNames[state - 2000], false)
            }
        }
    }

    override fun planActions() {
        when {
            pluckTriggered || elapsedTime > 120f -> {
                // Завершение миссии
                queue.add(Pair(14, 2))
                queue.add(Pair(1004, 0))
                queue.add(Pair(5, 0))
                // Restores the speed lowered to 0.6 in the stepping branch.
                setSpeedFactor(1f)
            }

            else -> {
                // Случайная активность - ничего, раздумья или сбор
                val nextState = (WeightedSampler(
                    Pair(1f, 0), // ничего
                    Pair(1f, 1), // раздумья
                    Pair(1f, 2)  // сбор
                ).next() as Number).toInt()
                // The weights are equal, so each choice has a one-in-three chance; choice 0 queues
                // no activity.
                when (nextState) {
                    1 -> queue.add(Pair(2000, 0))
                    2 -> queue.add(Pair(2001, 0))
                }

                val deltaX = targetPoint.x - position.x
                val needFlip = body.direction == 2

                // Цель позади или слишком далеко по ходу движения
                if ((deltaX > 700f && needFlip) || (deltaX < 0f && !needFlip)) {
                    queue.add(Pair(1006, if (needFlip) 1 else 0))
                } else {
                    val offset = if (needFlip) -50 else 50
                    // Otherwise the step is −deltaX shifted by ±50. For example, deltaX 200 with
                    // direction other than 2 gives (12, −150), then state 11 toward node 36 at 0.6
                    // speed.
                    queue.add(Pair(12, -deltaX.toInt() + offset))
                    queue.add(Pair(11, reachOffset))
                    setSpeedFactor(0.6f)
                }
            }
        }
    }

    override fun onStart() {
        // Установка точки сбора
        targetPoint = routeGraph.getNode(reachOffset).position

        queue.add(Pair(1001, 0))
        queue.add(Pair(1002, 0))
        queue.add(Pair(1005, 0))
        if (mood.checkDawn()) queue.add(Pair(1007, 0))

        queue.add(Pair(14, reachOffset))

        // Графическая настройка
        setFixedDirection(true)
        attachItemToHand2(1, 1, "basket", 0f, 1f, Vec2(0f, -45f))

        super.onStart()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)

        val delta = dt / 1000f
        when (stateId) {
            2000, 2001 -> {
                // Track 0 is advanced manually by dt divided by 1000.
                advanceAnimation(0, delta)
            }
        }
    }

    override fun stateName(state: Int): String {
        return if (state == 2000) "IT_SEEMS"
        else if (state == 2001) "PLUCK"
        else super.stateName(state)
    }

    override fun getRotationAnimation(walkAnim: String, forward: Boolean): String? {
        return if (walkAnim == animationNames[0] || walkAnim == animationNames[1]) {
            if (forward) "rotation/rotation" else null
        } else {
            super.getRotationAnimation(walkAnim, forward)
        }
    }

    override fun onEnter() {
        super.onEnter()

        // Контроллер для корзины
        val handController = SpineBodyController(
            landscape.landscape,
            SpineObject(landscape.renderer)
        ).apply {
            setAtlas("grandpa")
            setSkin("grandpa")
            setFiles(arrayOf("basket.skel"))
            setAnimationName("animation")
        }
        val item = DeferredBodyActor(landscape, handController)
        item.name = "basket"
        item.scale = 1f
        item.runWhenLoaded {
            // The basket joins the scene container only after loading finishes; a null scene or
            // container skips the add.
            scene?.container?.addChild(item)
        }
    }

    companion object
}
