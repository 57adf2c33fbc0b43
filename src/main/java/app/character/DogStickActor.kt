/*
 * Drives a character that throws a stick for the actor named "dog" in the same container several
 * times and then leaves. onStart checks the dog, places the character, queues the entry states and
 * a walk to route node 1, and puts the dog script into passive mode. planActions then alternates
 * two custom states. In 2000 the dog's depth is steered until it is prepared. In 2001 the throw
 * animation plays and onUpdate flies the stick along an arc. stickThrown and reachedStick are
 * shared by the animation listener, the dog's stickSignal callback and onUpdate.
 */
package app.character

import app.actor.DeferredBodyActor
import core.Clock
import core.DebugFlags
import core.Logger
import app.obvomex.ObvoMexDog
import app.dog.ObvoMexDogHolder
import app.landscape3.SummerLandscape
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

class DogStickActor(scene: Scene, c: DeferredBodyActor, private val mood: MoodTracker, private val ignoreDistance: Boolean = false) : AvatarController(scene, c) {
    private var throwPhase = 0
    private var throwProgress = 0f
    /**
     * Remaining-throw counter. planActions post-decrements it, so a start value of 3 gives three
     * throw pairs and the fourth call finishes.
     */
    private var idleTicks = 0
    private var stickThrown = false
    private var reachedStick = false

    init {
        setDirectionMode(1)
    }

    private fun findDog(): DeferredBodyActor? {
        return container.getChildByNameOrNull("dog") as? DeferredBodyActor
    }

    private fun findDogScript(): ObvoMexDog? {
        val dog = findDog()
        // The dog's script may be an ObvoMexDog itself or one wrapped in an ObvoMexDogHolder; if
        // neither matches, null is returned.
        return dog?.script as? ObvoMexDog ?: (dog?.script as? ObvoMexDogHolder)?.wrappedScript as? ObvoMexDog
    }

    private fun findStick(): DeferredBodyActor? {
        return container.getChildByNameOrNull("stick") as? DeferredBodyActor
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && isDebug) Logger.log("===${body.name}.setState(${stateName(state)}, $arg)")
        if (state < 2000) {
            super.setState(state, arg)
            return
        }
        stateId = state
        stateArg = arg
        when (state) {
            2000 -> {
                reachedStick = false
            }
            2001 -> {
                val dog = findDogScript()
                // stateId is already 2001 here, so onUpdate's 2001 branch still runs and switches
                // to state 3 when the dog is missing or not passive.
                if (dog == null || !dog.isPassiveMode) return
                stickThrown = false
                findStick()?.apply { visible = false }
                val anim = playAnimation(0, "dog/throw_stick", false, true)
                // Animation event index 5 named "stick" sets stickThrown, which starts the flight
                // in onUpdate.
                anim?.setListener(landscape.renderer) { _, index, _, name ->
                    if (index == 5 && name == "stick") {
                        stickThrown = true
                    }
                }
            }
        }
    }

    override fun resetState() {
        super.resetState()
        // Releases the dog from passive mode and hides the stick when this controller resets.
        findDogScript()?.apply { cancelPassiveMode() }
        findStick()?.visible = false
    }
    override fun planActions() {
        val currentIdle = idleTicks--
        if (currentIdle == 0) {
            // No throws left: finish the mission
            queue.add(Pair(1, 2))
            queue.add(Pair(1004, 0))
            queue.add(Pair(5, 0))
            findDogScript()?.apply { cancelPassiveMode() }
        } else {
            // Perform another stick throw
            queue.add(Pair(2000, 0))
            queue.add(Pair(2001, 0))
        }
    }

    override fun onStart() {
        val dogScript = findDogScript()
        val dog = findDog()

        // Проверить возможность миссии
        if (dogScript == null || dog == null) {
            Logger.warn("Failed to find dog")
            finish()
            return
        }
        // Unless ignoreDistance is set, the mission is dropped when the dog's variant is 4, its
        // depth exceeds 350 or its alpha is below 0.9.
        if (!ignoreDistance && (dogScript.variant == 4 || dog.worldZ > 350f || dog.content.alpha < 0.9f)) {
            finish()
            return
        }

        // Позиционирование
        val rnd = Random(Clock.now())
        val pt = routeGraph.getNode(2).position
        body.worldX = pt.x
        body.worldZ = pt.y + 2f
        body.content.alpha = 0f

        // The upper bound of nextInt is exclusive, so this gives 3 or 4.
        idleTicks = rnd.nextInt(3, 5)

        queue.add(Pair(4, throwPhase))
        queue.add(Pair(1001, 0))
        queue.add(Pair(1002, 0))
        queue.add(Pair(1005, 0))
        if (mood.checkDawn()) queue.add(Pair(1007, 0))
        queueWalkToNode(1)
        queue.add(Pair(1006, 0))

        // Включить безконтрольный режим собаки
        dogScript.startPassiveSequence(5)
        dogScript.stickSignal.dispatchPending()
        // Each stick signal from the dog clears stickThrown, hides the stick and sends the dog
        // back to passive movement.
        dogScript.stickSignal.add {
            stickThrown = false
            findStick()?.visible = false
            dogScript.queuePassiveMovement(5, 1)
        }

        super.onStart()
        throwPhase = 0
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val delta = 1e-3f * dt
        when (stateId) {
            2000 -> {
                val dogScript = findDogScript()
                val dog = findDog()
                if (dogScript != null && dog != null && dogScript.isPassiveMode) {
                    if (dogScript.isPrepared) {
                        dogScript.queueIdleSequence()
                        switchState(3)
                    } else {
                        val distance = abs(dog.worldX - body.worldX)
                        // reachedStick limits queueStickReturn to once per 2000 state, the first
                        // time the dog comes within 70 units horizontally.
                        if (!reachedStick && distance <= 70f) {
                            dogScript.queueStickReturn(5, 1)
                            reachedStick = true
                        }
                        // blend is distance/100 clamped to 0..1. At distance 50 the dog's depth
                        // moves halfway to targetZ each frame. At 0 it snaps to targetZ, and at
                        // 100 or more it is unchanged.
                        val blend = min(max(distance / 100f, 0f), 1f)
                        val targetZ =
                            if (dogScript.stateId == 1000) body.worldZ + (6f * dogScript.trackProgress + -3f)
                            else body.worldZ - 3f * dog.directionSign
                        // Чем ближе собака, тем сильнее она прижимается к целевой глубине
                        dog.worldZ = targetZ + (dog.worldZ - targetZ) * blend
                    }
                } else {
                    switchState(3)
                }
            }

            2001 -> {
                val dogScript = findDogScript()
                val dog = findDog()
                val stick = findStick()
                if (dog == null || stick == null || dogScript == null || !dogScript.isPassiveMode) {
                    switchState(3)
                } else if (stickThrown) {
                    if (!stick.visible) {
                        stick.visible = true
                        throwProgress = 0f
                    }
                    // Полёт палки по дуге от деда к собаке
                    val transition = min(max(throwProgress / 0.6f, 0f), 1f)
                    val arc = 1f - (2f * transition - 1f).pow(2)
                    val offsetY = -20f * arc
                    val startX = body.worldX - 70f
                    // The stick travels from 70 units left of the character to 32 units right of
                    // the dog. It spins from −45° through a full turn, converted to radians, and
                    // shrinks from scale 0.5 to 0.3.
                    stick.worldX = startX + (dog.worldX + 32f - startX) * transition
                    stick.worldY = -60f + offsetY
                    stick.worldZ = body.worldZ
                    stick.rotation = (-45f - 360f * transition) * (Math.PI.toFloat() / 180f)
                    stick.scale = -0.19999999f * transition + 0.5f
                    throwProgress += delta
                } else {
                    if (!dogScript.isPrepared) {
                        switchState(3)
                    }
                }
            }
        }
    }

    override fun onEnter() {
        super.onEnter()

        val sum = landscape.landscape
        // Only a SummerLandscape has its life activated; other landscapes are left as they are.
        if (sum !is SummerLandscape) return
        sum.life.activate()
    }

    companion object
}
