/*
 * Runs a dog actor through an endless cycle: a wait script ends in decideNextAction, which starts
 * one action script, and every action script ends in startWait, which starts the next wait. The
 * mood tracker's level picks which weighted action table is sampled, and its pulse, weather and
 * sunset checks reshape the weights or force redraws. Every start method shares the paused flag,
 * the mood tracker and the single current script slot inherited from ActorBehavior. onActivate
 * registers the weather change listener and starts the cycle, and onDeactivate removes that
 * listener.
 */
package app.character

import app.actor.DeferredBodyActor
import app.landscape3.SummerLandscape
import app.obvomex.ObvoMexScript
import core.Clock
import core.DebugFlags
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.nextInt
import math.MathUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorBehavior
import rs.lib.mp.pixi.DisplayContainer
import sampling.IntRandomizer
import sampling.TypedWeightedSampler as WeightedSampler
import rs.lib.mp.gl.actor.ActorScript
import script.WaitScript
import app.landscape.spine.SpineBodyController

class DogBehavior(skelCreature: DeferredBodyActor) : ActorBehavior(skelCreature) {
    private val dogActor = skelCreature
    private val landscape = (skelCreature.landscapeView)
    /**
     * Null when the landscape is not a SummerLandscape; getDisplayRoot then throws, while
     * startBestScoredAction just finds no chickens and falls back to a wait.
     */
    private val scene = (landscape.landscape as? SummerLandscape)?.life

    private fun getDisplayRoot(): DisplayContainer {
        // Throws IllegalStateException when scene is null, so findDogActor and isChickenLoaded
        // need a SummerLandscape.
        return (scene ?: throw IllegalStateException("Required value was null.")).container
    }

    private fun findDogActor(): DeferredBodyActor? {
        return getDisplayRoot().getChildByNameOrNull("dog") as? DeferredBodyActor
    }

    private fun isChickenLoaded(): Boolean {
        // Returns false while the context is paused, when no "chicken" child is a
        // DeferredBodyActor, or when its Spine object is not loaded; mood level 1 uses this to
        // redraw action 2.
        if (isContextPaused()) return false
        val chickenActor = getDisplayRoot().getChildByNameOrNull("chicken") as? DeferredBodyActor ?: return false
        return (chickenActor.bodyCon as? SpineBodyController)?.spineObject?.isLoaded() == true
    }

    private val randomizer = IntRandomizer(1)
    /**
     * nextInt(IntRange) includes both ends, so the debug wait is 4000 or 4001 and the normal wait
     * is any value from 20000 to 30000.
     */
    private val idleDelay = if (DebugFlags.DEBUG) IntRange(4000, 4001) else IntRange(20000, 30000)
    /**
     * Used instead of idleDelay when the stage mode is 4.
     */
    private val sleepDelay = IntRange(20000, 30000)
    private val rng = Random(Clock.now())
    private fun isContextPaused(): Boolean = dogActor.context.pauseControl.isPaused()
    private fun isNight(): Boolean = landscape.stage.environment.isNight()
    val moodTracker = MoodTracker(landscape)

    private val seasonNames = listOf("holiday", "normal")
    /**
     * Picked once per instance, with equal chance for each of the two names.
     */
    val season = seasonNames.random()

    /**
     * Attached only to wait scripts, so the end of a wait triggers the next decision.
     */
    private val decideCallback = object : ActorScript.Listener {
        override fun onFinish(s: ActorScript) {
            decideNextAction()
        }
    }

    /**
     * Attached to every action script, so the end of an action always schedules a new wait.
     */
    private val endCallback = object : ActorScript.Listener {
        override fun onFinish(s: ActorScript) {
            startWait()
        }
    }

    private fun updateMood() {
        moodTracker.updateFromWeather()
    }

    /** Added in onActivate and removed in onDeactivate. */
    private val changeListener = EventListener<Event?> { updateMood() }

    /**
     * Set only through setPaused. While true, the start methods return without starting anything,
     * except startMove and decideNextAction, which schedule a wait so the cycle keeps polling
     * until unpaused.
     */
    private var paused = false

    /**
     * True only when not paused and the current script is a started WaitScript; startMove uses
     * this so it interrupts an idle wait but never a running action.
     */
    fun isWaitingScript(): Boolean {
        if (paused) return false
        val script = currentScript ?: return false
        return script is WaitScript && script.started
    }

    fun startMove() {
        if (paused) {
            startWait()
            return
        }

        if (!isWaitingScript()) return // another action is already running

        // At mood level 0 the ShakeFistScene variant is 3 or 0 depending on the ramp of mood; at
        // any other level it is 5 when raining, else 4.
        val b = if (moodTracker.moodLevel == 0) {
            if (MathUtils.ramp(moodTracker.mood, 0.1f, 0f) > 0.5f) {
                ShakeFistScene(this, dogActor, 3)
            } else {
                ShakeFistScene(this, dogActor, 0)
            }
        } else {
            if (landscape.stage.weather.isRaining()) {
                ShakeFistScene(this, dogActor, 5)
            } else {
                ShakeFistScene(this, dogActor, 4)
            }
        }

        if (moodTracker.moodLevel == 0) {
            moodTracker.reduceMood(0.05f)
        } else {
            // reduceMood receives mood - max(0.05, mood - 0.1): for mood 0.5 that is 0.5 - 0.4 =
            // 0.1, and for mood 0.12 it is 0.12 - 0.05 = 0.07.
            moodTracker.reduceMood(moodTracker.mood - max(0.05f, moodTracker.mood - 0.1f))
        }

        b.setVariant(moodTracker.nextState())
        startScriptOn(b, endCallback)
    }

    fun startBark() {
        if (paused) return

        val b = AppleTreeBehavior(this, dogActor, moodTracker)
        startScriptOn(b, endCallback)
    }

    fun startSniff() {
        if (paused) return

        val b = BenchBalalaikaBehavior(this, dogActor, moodTracker)
        startScriptOn(b, endCallback)
    }

    fun startDig() {
        if (paused) return

        val b = DiggingActor(this, dogActor, moodTracker)
        startScriptOn(b, endCallback)
    }

    /**
     * The parameter dogActor shadows the field: the stick actors are built on this.dogActor, while
     * runWhenLoaded and the mode change act on the parameter.
     */
    fun startScripted(dogActor: DeferredBodyActor, beforeRun: (AvatarController) -> Unit) {
        if (paused) return

        // A var, so the retry closure can replace it with the flagged instance.
        var b: AvatarController = DogStickActor(this, this.dogActor, moodTracker)

        beforeRun.invoke(b)
        startScriptOn(b, endCallback)

        // If the stick script did not start, it is retried once the target actor has loaded, with
        // the target's ObvoMexScript set to mode 3 and a new DogStickActor flagged true.
        if (!(b as DogStickActor).started) {
            // retry once the other dog is loaded
            dogActor.runWhenLoaded {
                // Throws if the loaded target carries no ObvoMexScript.
                val script = dogActor.script as? ObvoMexScript
                    ?: throw IllegalStateException("Required value was null.")
                script.setMode(3)
                // beforeRun is applied again so the caller's setup also reaches the replacement
                // script.
                b = DogStickActor(this, this.dogActor, moodTracker, true)
                beforeRun.invoke(b)
                startScriptOn(b, endCallback)
            }

        }
    }

    fun startBestScoredAction(beforeRun: (AvatarController) -> Unit) {
        if (paused) return

        // pick the key counted most often among the chickens
        val hm = LinkedHashMap<Int, Int>()
        // FrequencyCounter fills hm; a LinkedHashMap keeps insertion order, so on a tie
        // maxByOrNull returns the first key inserted.
        scene?.chickenFlock?.forEachChicken(FrequencyCounter(hm))
        val en = hm.maxByOrNull { it.value }
        // With no scene or no chickens the map is empty and no action starts, so a wait is
        // scheduled instead.
        if (en == null) {
            startWait()
            return
        }

        // Key 25 leads to ShakeFistScene variant 1, any other key to BenchSitBehavior; unlike most
        // start methods, the variant is left to beforeRun.
        val b = if (en.key == 25) {
            ShakeFistScene(this, dogActor, 1)
        } else {
            BenchSitBehavior(this, dogActor, moodTracker)
        }
        beforeRun.invoke(b)
        startScriptOn(b, endCallback)
    }

    fun startRest() {
        if (paused) return

        val b = WellCreature(this, dogActor)
        b.setVariant(moodTracker.nextState())
        startScriptOn(b, endCallback)
    }

    fun startTurn(reverse: Boolean) {
        if (paused) return

        // reverse is passed straight to DuckSwimState; decideNextAction uses both false and true.
        val b = DuckSwimState(this, dogActor, reverse, moodTracker)
        b.setVariant(moodTracker.nextState())
        startScriptOn(b, endCallback)
    }

    fun startHowl() {
        if (paused) return

        val b = IdleScene(this, dogActor)
        b.setVariant(moodTracker.nextState())
        startScriptOn(b, endCallback)
    }

    fun startFishing() {
        if (paused) return

        val b = FishingActor(this, dogActor)
        b.setVariant(moodTracker.nextState())
        startScriptOn(b, endCallback)
    }


    fun startEat() {
        if (paused) return

        val b = MowingActor(this, dogActor, moodTracker)
        startScriptOn(b, endCallback)
    }

    fun startDrink() {
        if (paused) return

        val b = MushroomPluckActor(this, dogActor, moodTracker)
        startScriptOn(b, endCallback)
    }

    fun startStretch() {
        if (paused) return

        val b = SchamanDrumActor(this, dogActor, moodTracker)
        startScriptOn(b, endCallback)
    }

    fun startPlay() {
        if (paused) return

        val b = SunbatheScene(this, dogActor, moodTracker)
        startScriptOn(b, endCallback)
    }

    fun startWag() {
        if (paused) return

        val b = MiniSceneCreature(this, dogActor, moodTracker)
        b.setVariant(moodTracker.nextState())
        startScriptOn(b, endCallback)
    }

    fun startShake() {
        if (paused) return

        val b = WoodcutterCreature(this, dogActor, moodTracker)
        b.setVariant(moodTracker.nextState())
        startScriptOn(b, endCallback)
    }


    fun startSpin() {
        if (paused) return

        // The WorkoutActor variant comes from randomizer.nextInt(3), whereas startSpinAlt always
        // passes 2.
        val b = WorkoutActor(this, dogActor, randomizer.nextInt(3), moodTracker)
        b.setVariant(moodTracker.nextState())
        startScriptOn(b, endCallback)
    }

    override fun onDeactivate() {
        super.onDeactivate()
        landscape.stage.events.onChange.remove(changeListener)
    }

    fun startSpinAlt() {
        if (paused) return

        val b = WorkoutActor(this, dogActor, 2, moodTracker)
        b.setVariant(moodTracker.nextState())
        startScriptOn(b, endCallback)
    }

    fun decideNextAction() {
        // These guards stop a late callback from starting anything after the behavior is cancelled
        // or stopped.
        if (isCancelled) return

        if (!isRunning) return

        if (paused) {
            startWait()
            return
        }

        // A level outside 0 to 3 starts neither an action nor a wait, so no callback arrives and
        // the cycle does not continue.
        when (moodTracker.moodLevel) {
            0 -> {
                // Equal weights give ShakeFistScene variant 0 and variant 3 half the chance each.
                val decider = WeightedSampler(
                    arrayOf(
                        Pair(1f, 0),
                        Pair(1f, 1),
                    )
                )

                val b = when (decider.next()) {
                    0 -> ShakeFistScene(this, dogActor, 0)
                    1 -> ShakeFistScene(this, dogActor, 3)
                    else -> throw Exception("Unknown action")
                }

                b.setVariant(moodTracker.nextState())
                startScriptOn(b, endCallback)
            }

            1 -> {
                // Pulse moves weight from later actions to earlier ones: at p = 0 the weights are
                // 1, 2, 2.5, 3, 4, 5, 2.5, 2.5 (sum 22.5), and at p = 1 they are 4, 3, 2.5, 2, 1,
                // 0, 2.5, 2.5 (sum 17.5), ignoring sunset.
                val p = moodTracker.pulse
                val decider = WeightedSampler(
                    arrayOf(
                        Pair(1f + 3f * p, 0),
                        Pair(2f + 1f * p, 1),
                        Pair(2.5f, 2),
                        Pair(3f - 1f * p, 3),
                        Pair(4f - 3f * p, 4),
                        Pair(5f - 5f * p, 5),
                        Pair(2.5f, 6),
                        Pair(if (moodTracker.isSunsetWatching()) 9f else 2.5f, 7)
                    )
                   )

                // draw again until the action can be done
                var action: Int
                // && binds tighter than ||, so only action 2 without a loaded chicken or action 5
                // without nice weather is redrawn; other actions always end the loop.
                do {
                    action = decider.next()
                } while (action == 2 && !isChickenLoaded() || action == 5 && !moodTracker.isNiceWeather())

                // only action 3 is allowed at night
                if (isNight() && action !in arrayOf(3)) {
                    startWait()
                    return
                }

                val b = when (action) {
                    0 -> FishingActor(this, dogActor)
                    1 -> MiniSceneCreature(this, dogActor, moodTracker)
                    2 -> {
                        // startBestScoredAction starts its own script or wait, so the return skips
                        // the shared setVariant and start below.
                        startBestScoredAction {
                            it.setVariant(moodTracker.nextState())
                        }
                        return
                    }
                    3 -> WellCreature(this, dogActor)
                    4 -> WorkoutActor(this, dogActor, 2, moodTracker)
                    5 -> SunbatheScene(this, dogActor, moodTracker)
                    6 -> MushroomPluckActor(this, dogActor, moodTracker)
                    7 -> BenchBalalaikaBehavior(this, dogActor, moodTracker)
                    else -> throw Exception("Unknown action")
                }

                b.setVariant(moodTracker.nextState())
                startScriptOn(b, endCallback)
            }

            2 -> {
                // Fifteen actions: thirteen weigh 1, action 10 weighs 0.4 and action 11 weighs 1
                // (sum 14.4), or 9 while watching the sunset, which gives action 11 a chance of 9
                // / 22.4, about 0.40.
                val decider = WeightedSampler(
                    arrayOf(
                        Pair(1f, 0),
                        Pair(1f, 1),
                        Pair(1f, 2),
                        Pair(1f, 3),
                        Pair(1f, 4),
                        Pair(1f, 5),
                        Pair(1f, 6),
                        Pair(1f, 7),
                        Pair(1f, 8),
                        Pair(1f, 9),
                        Pair(0.4f, 10),
                        Pair(if (moodTracker.isSunsetWatching()) 9f else 1f, 11),
                        Pair(1f, 12),
                        Pair(1f, 13),
                        Pair(1f, 14),
                    )
                )

                // draw again until the action can be done
                var action: Int
                // Action 8 is redrawn without nice weather and action 12 without a clear sky.
                do {
                    action = decider.next()
                } while (action == 8 && !moodTracker.isNiceWeather() || action == 12 && !moodTracker.isClearSky())

                // Unlike level 1, every draw at night becomes a wait.
                if (isNight()) {
                    startWait()
                    return
                }

                val b = when (action) {
                    0 -> WorkoutActor(this, dogActor, 0, moodTracker)
                    1 -> WorkoutActor(this, dogActor, 1, moodTracker)
                    2 -> DuckSwimState(this, dogActor, false, moodTracker)
                    3 -> DuckSwimState(this, dogActor, true, moodTracker)
                    4 -> FishingActor(this, dogActor)
                    5 -> WoodcutterCreature(this, dogActor, moodTracker)
                    6 -> MiniSceneCreature(this, dogActor, moodTracker)
                    7 -> {
                        // Without the named "dog" child no script is started and a wait is
                        // scheduled instead.
                        val target = findDogActor() ?: run { startWait(); return }

                        startScripted(target) {
                            it.setVariant(moodTracker.nextState())
                        }
                        return
                    }
                    8 -> SunbatheScene(this, dogActor, moodTracker)
                    9 -> DiggingActor(this, dogActor, moodTracker)
                    10 -> MushroomPluckActor(this, dogActor, moodTracker)
                    11 -> BenchBalalaikaBehavior(this, dogActor, moodTracker)
                    12 -> SchamanDrumActor(this, dogActor, moodTracker)
                    13 -> AppleTreeBehavior(this, dogActor, moodTracker)
                    14 -> MowingActor(this, dogActor, moodTracker)
                    else -> throw Exception("Unknown action")
                }

                b.setVariant(moodTracker.nextState())
                startScriptOn(b, endCallback)
            }

            3 -> {
                // Eleven actions: nine weigh 1, action 8 weighs 0.6 and action 7 weighs 1, or 9
                // while watching the sunset (sum 10.6 or 18.6).
                val decider = WeightedSampler(
                    arrayOf(
                        Pair(1f, 0),
                        Pair(1f, 1),
                        Pair(1f, 2),
                        Pair(1f, 3),
                        Pair(1f, 4),
                        Pair(1f, 5),
                        Pair(1f, 6),
                        Pair(if (moodTracker.isSunsetWatching()) 9f else 1f, 7),
                        Pair(0.6f, 8),
                        Pair(1f, 9),
                        Pair(1f, 10),
                    )
                )

                // draw again until the action can be done
                var action: Int
                do {
                    action = decider.next()
                } while (action == 5 && !moodTracker.isNiceWeather() || action == 8 && !moodTracker.isClearSky())

                if (isNight()) {
                    startWait()
                    return
                }

                val b = when (action) {
                    0 -> WorkoutActor(this, dogActor, 1, moodTracker)
                    1 -> DuckSwimState(this, dogActor, false, moodTracker)
                    2 -> DuckSwimState(this, dogActor, true, moodTracker)
                    3 -> WoodcutterCreature(this, dogActor, moodTracker)
                    4 -> {
                        val target = findDogActor() ?: run { startWait(); return }

                        startScripted(target) {
                            it.setVariant(moodTracker.nextState())
                        }
                        return
                    }

                    5 -> SunbatheScene(this, dogActor, moodTracker)
                    6 -> DiggingActor(this, dogActor, moodTracker)
                    7 -> BenchBalalaikaBehavior(this, dogActor, moodTracker)
                    8 -> SchamanDrumActor(this, dogActor, moodTracker)
                    9 -> AppleTreeBehavior(this, dogActor, moodTracker)
                    10 -> MowingActor(this, dogActor, moodTracker)
                    else -> throw Exception("Unknown action")
                }

                b.setVariant(moodTracker.nextState())
                startScriptOn(b, endCallback)
            }

            else -> {
            }
        }
    }


    override fun onActivate() {
        landscape.stage.events.onChange.add(changeListener)
        // Mood is refreshed from the weather before the first decision, so the first table choice
        // does not use a stale mood level.
        updateMood()

        // In stage mode 4 or in debug, the cycle opens with a wait instead of an immediate action.
        if (landscape.stage.mode == 4 || DebugFlags.DEBUG) {
            startWait()
        } else {
            decideNextAction()
        }
        super.onActivate()
    }

    fun startWait() {
        if (isCancelled) return

        if (!isRunning) return

        // Stage mode 4 takes its length from sleepDelay and every other mode from idleDelay;
        // decideCallback closes the cycle.
        startScriptOn(WaitScript(
            if (landscape.stage.mode == 4) rng.nextInt(sleepDelay) else rng.nextInt(
                idleDelay
            )
        ), decideCallback)
    }

    override fun onUpdate(t: Long) {
        super.onUpdate(t)
        // The tick is scaled by 0.001 before decay, so t = 16 gives 0.016.
        moodTracker.decay(t * 0.001f)
    }

    fun setPaused(paused: Boolean) {
        // Only the flag changes; a running script keeps going and the flag takes effect at the
        // next start or decision.
        this.paused = paused
    }


}
