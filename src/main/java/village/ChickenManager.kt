/*
 * Spawns one rooster and a few chickens as Spine-driven actors in the landscape's life container,
 * each running its own ChickenScript. Other methods never keep references to them and find them
 * again by querying the container's children with the "chicken" pattern. updateDaylight randomly
 * decides whether it is daytime, gives every chicken a shared type and starts the countdown cycle.
 * The timer then alternates between "show" and "hide" phases, and the daytime flag decides whether
 * a phase touches any chickens. refreshChickens and alarmNearbyChickens change individual scripts
 * depending on that flag, the landscape context state and the chickens' positions.
 */
package village

import app.actor.DeferredBodyActor
import app.gfx.Vec2
import landscape.LandscapeView3
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import app.landscape.spine.SpineBodyController
import timer.CountdownTimer
import app.landscape3.SummerLandscape
import kotlin.random.Random

class ChickenManager(private val view: LandscapeView3) {
    private val landscape: SummerLandscape = view.landscape as SummerLandscape
    private val container: DisplayContainer = landscape.life.getContainer()
    /**
     * The first countdown is 10 minutes, or 600000 ms.
     */
    private val timer = CountdownTimer(10 * 60 * 1000L, 1)
    /**
     * The upper bound of nextInt is exclusive, so this is 3 or 4, giving 4 or 5 actors once the
     * rooster is counted.
     */
    private val chickenCount = Random.nextInt(3, 5)
    private val chickenTypes: List<Int> = listOf(25, 34)
    private var isDaytime = false

    init {
        spawnChicken("rooster")
        repeat(chickenCount) {
            spawnChicken("chicken")
        }
    }

    private fun spawnChicken(type: String): DeferredBodyActor {
        val spineObject = SpineObject(landscape.renderer)
        val controller = SpineBodyController(landscape, spineObject)
        controller.setAssetDir("chicken")
        controller.setSkeletonName(type)
        controller.setSkeletonFiles(arrayOf("$type.skel"))
        controller.setAnimation("walk")
        val chickenActor = DeferredBodyActor(view, controller)
        // The rooster is also named "chicken", so every spawned actor matches the queries made
        // with Regex("chicken").
        chickenActor.name = "chicken"
        chickenActor.setScale(0.1f)
        chickenActor.setInteractive(false)
        chickenActor.runScript(ChickenScript(chickenActor))
        container.addChild(chickenActor)
        return chickenActor
    }

    private fun isContextActive(): Boolean {
        return landscape.context.state.isActive()
    }

    fun forEachChicken(action: (ChickenScript) -> Unit) {
        val chickens = container.queryChildren(Regex("chicken"))
        for (child in chickens) {
            // Children that are not actors, or that carry some other script, are skipped.
            val actor = child as? ActorObject ?: continue
            val script = actor.script as? ChickenScript ?: continue
            action(script)
        }
    }

    fun stopTimer() {
        // This only removes the finish listeners, so later finishes of the timer do nothing until
        // scheduleCycle adds a listener again.
        timer.onFinishSignal.clear()
    }

    fun alarmNearbyChickens(index: Int) {
        // The method returns silently when the landscape has no route graph or the node index has
        // no position.
        val graph = landscape.routeGraph ?: return
        val targetPos = graph.node(index)?.position ?: return
        forEachChicken { script ->
            val distance = Vec2(script.actor.worldX, script.actor.worldZ)
                .subtract(targetPos)
                .lengthSquared()
            // Squared lengths are compared, so no square root is needed. An offset of (60, 80)
            // gives 3600 + 6400 = 10000, which is exactly on the 100-unit edge and still alarms
            // the chicken.
            if (distance <= 100f * 100f) {
                script.startWalk(index, 20f)
                script.setIdleTime(1000, Random.nextInt(20000, 25000))
            }
        }
    }

    fun refreshChickens() {
        // At night this does nothing; isDaytime is set only by updateDaylight.
        if (!isDaytime) return
        val chickens = container.queryChildren(Regex("chicken"))
        for (child in chickens) {
            val actor = child as? DeferredBodyActor ?: continue
            val script = actor.script as? ChickenScript ?: continue
            actor.runWhenLoaded {
                if (isContextActive()) {
                    if (script.isWaiting()) {
                        script.scheduleWait(Random.nextInt(20000, 28000))
                    }
                } else {
                    if (script.isIdle()) {
                        script.setType(25)
                    }
                }
            }
        }
    }

    fun updateDaylight() {
        // A coin flip, with roughly half the calls choosing daytime.
        isDaytime = Random.nextFloat() > 0.5f
        if (isDaytime) {
            // One type, 25 or 34, is picked once and applied to every chicken, so they all match.
            val type = chickenTypes.random(Random)
            val chickens = container.queryChildren(Regex("chicken"))
            for (child in chickens) {
                val actor = child as? DeferredBodyActor ?: continue
                actor.runWhenLoaded {
                    (actor.script as ChickenScript).setType(type)
                }
            }
        }
        // The cycle is restarted whether or not it is daytime.
        scheduleCycle()
    }

    // Alternates the "show" and "hide" phases each time the timer fires
    private fun scheduleCycle() {
        // Every cycle begins in the "show" phase.
        timer.setPhase("show")
        // Old listeners are cleared first so that repeated updateDaylight calls do not stack
        // handlers on the same timer.
        timer.onFinishSignal.clear()
        timer.onFinishSignal.addListener(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                val isActive = isContextActive()
                // At night the list is empty, so the loops below change no chickens, but the
                // phases and timer resets still proceed.
                val chickens = if (isDaytime) {
                    container.queryChildren(Regex("chicken"))
                } else {
                    emptyList<DisplayObject>()
                }
                // In the show phase, chickens that are not idle get a wait shorter than 500 ms.
                // The phase then flips to "hide" and the timer is re-armed for 7 minutes, or
                // 420000 ms.
                if (timer.phase == "show") {
                    for (child in chickens) {
                        val actor = child as? DeferredBodyActor ?: continue
                        val script = actor.script as? ChickenScript ?: continue
                        actor.runWhenLoaded {
                            if (!script.isIdle()) {
                                script.scheduleWait(Random.nextInt(500))
                            }
                        }
                    }
                    timer.setPhase("hide")
                    timer.reset(7 * 60 * 1000L)
                } else {
                    // The phase returns to "show" only when the landscape context is inactive.
                    // Otherwise it stays "hide" and the hide branch runs again after the next 10
                    // minutes.
                    if (!isActive) {
                        for (child in chickens) {
                            val actor = child as? DeferredBodyActor ?: continue
                            val script = actor.script as? ChickenScript ?: continue
                            actor.runWhenLoaded {
                                script.setType(25)
                            }
                        }
                        timer.setPhase("show")
                    }
                    timer.reset((10 * 60 * 1000).toLong())
                }
            }
        })
        timer.start()
    }

    companion object
}
