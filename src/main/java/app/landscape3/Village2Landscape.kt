/*
 * Runs a village scene layer with a walking player, animals, chickens, static props and a bar of
 * action buttons. createPreloadTask loads the door, well, wood log and tree skeletons into the
 * *_spn fields. onAttached then builds the animals, chickens and buttons, starts the player's load
 * and places whichever props finished loading. The player arrives later through GrandpaLoader,
 * which posts its spawn to the landscape's thread controller, sets playerActor and shows the
 * buttons; every player button and the skin switch check playerActor first. Context deltas refresh
 * the chickens and log weather and sun state, and detaching disposes the container, drops that
 * listener and stops the chicken timer.
 */
package app.landscape3

import app.actor.DeferredBodyActor
import app.character.AvatarController
import app.character.DogBehavior
import app.landscape.spine.SpineBodyController
import cat.CatScript
import color.ColorUtils
import core.DebugFlags
import core.Logger
import font.ShadowFilter
import grandpa.GrandpaCreature
import landscape.LandscapePart
import obvomex.DogScript
import render.Renderer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorContainers
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import text.FilterFactory
import village.ChickenManager
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.location.moment.MomentAstro

class Village2Landscape(path: String) : LandscapePart(path) {
    /**
     * Callable wrapper that hands every delta event to the owner's onLandscapeContextChange.
     * invoke and onDelta do the same thing.
     */
    class LandscapeChangeBinding(private val owner: Village2Landscape) : Function1<DeltaEvent, Unit> {
        override operator fun invoke(delta: DeltaEvent) {
            onDelta(delta)
        }

        fun onDelta(delta: DeltaEvent) {
            owner.onLandscapeContextChange(delta)
        }
    }

    /**
     * Callable that accepts an avatar controller and does nothing with it.
     */
    class EmptyEventHandler : Function1<AvatarController, Unit> {
        override operator fun invoke(event: AvatarController) {
            onEvent(event)
        }

        fun onEvent(event: AvatarController) {
        }
    }

    /**
     * Finish callback for the player skeletons. Cancelled, failed or empty loads are dropped
     * silently; otherwise the spawn is posted to the landscape's thread controller instead of
     * running inside the task callback.
     */
    private class GrandpaLoader(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            val spineObject = task.obj ?: return
            owner.landscape.threadController.post(GrandpaSpawnAction(spineObject, owner))
        }

        private class GrandpaSpawnAction(
            private val spineObject: SpineObject,
            private val owner: Village2Landscape,
        ) : Function0<Unit> {
            override fun invoke() {
                // Also sets the holiday skin, which is the same skin the first tap re-applies
                // through skinSwitchListener.
                spineObject.setPlaying(true)
                spineObject.setDefaultMix(0.1f)
                spineObject.skeleton.setSkin("holiday")
                // The same color transform is given to three slots before the body is built.
                spineObject.setSlotColorTransform("hat", floatArrayOf(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
                spineObject.setSlotColorTransform("hat_1", floatArrayOf(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
                spineObject.setSlotColorTransform("wite", floatArrayOf(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
                val body = SpineBodyController(owner.landscape, spineObject)
                body.setAnimationName("walk/walk")
                // The body walks with "walk/walk". The actor is attached, made tappable for skin
                // switching and driven by DogBehavior, which the button handlers look for.
                val actor = DeferredBodyActor(owner.landscapeView, body)
                actor.name = "grandpa"
                actor.zOrderUpdateEnabled = true
                actor.scale = 0.7109375f
                actor.attach()
                actor.onTap.add(owner.skinListener)
                actor.runScript(DogBehavior(actor))
                owner.getContainer().addChild(actor)
                // playerActor must be set before resetButtons at the end, because resetButtons
                // only shows the buttons when a player exists.
                owner.setPlayerActor(actor)
                if (DebugFlags.enabled) {
                    // Debug mood bar above the actor
                    val moodMeter1 = SolidRect()
                    moodMeter1.width = 100.0f
                    moodMeter1.height = 5.0f
                    moodMeter1.x = -50.0f
                    val hitRect = actor.hitRect
                    // The bar sits 1.3 hit-rect heights above the actor's origin: a hit rect 80
                    // high gives y -104, and no hit rect gives 0. With width 100 and x -50 it is
                    // centred on the actor.
                    moodMeter1.y = (hitRect?.height ?: 0.0f) * -1.3f
                    moodMeter1.color = ColorUtils.rgb(0.0f, 0.0f, 0.0f)
                    actor.addChild(moodMeter1)
                    val moodMeter2 = SolidRect()
                    // The white indicator has the black bar's size and zero offsets, and its name
                    // lets it be found later by lookup.
                    moodMeter2.name = "mood_indicator"
                    moodMeter2.width = moodMeter1.width
                    moodMeter2.height = moodMeter1.height
                    moodMeter2.x = 0.0f
                    moodMeter2.y = 0.0f
                    moodMeter2.color = 0xFFFFFF
                    moodMeter1.addChild(moodMeter2)
                }
                owner.resetButtons()
            }
        }
    }

    private class LandscapeChangeListener(private val owner: Village2Landscape) : Function1<DeltaEvent, Unit> {
        override operator fun invoke(delta: DeltaEvent) {
            onDelta(delta)
        }

        fun onDelta(delta: DeltaEvent) {
            owner.onLandscapeContextChange(delta)
        }
    }

    /**
     * Finish callback that stores the task's object as the stump spine. Unlike the spawn loaders
     * it does not skip a null object, so a null object clears the field.
     */
    private class SpineHillLoadHandler(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            owner.setStumpSpine(task.obj)
        }
    }

    /**
     * Same pattern as SpineHillLoadHandler, but it feeds setTreeSpine.
     */
    private class TreeLoadHandler(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            owner.setTreeSpine(task.obj)
        }
    }

    /**
     * Same pattern as SpineHillLoadHandler, but it feeds setWellSpine.
     */
    private class WellLoadHandler(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            owner.setWellSpine(task.obj)
        }
    }

    /**
     * Same pattern as SpineHillLoadHandler, but it feeds setDoorSpine.
     */
    private class DoorLoadHandler(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            owner.setDoorSpine(task.obj)
        }
    }

    /**
     * Like GrandpaLoader, it drops unsuccessful or empty loads and posts the spawn to the thread
     * controller.
     */
    private class SplashLoader(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            val spineObject = task.obj ?: return
            owner.landscape.threadController.post(SplashSpawnAction(spineObject, owner))
        }

        private class SplashSpawnAction(
            private val spineObject: SpineObject,
            private val owner: Village2Landscape,
        ) : Function0<Unit> {
            override fun invoke() {
                spineObject.setPlaying(true)
                // A default mix of zero cuts between animations with no crossfade, whereas the
                // player uses 0.1.
                spineObject.setDefaultMix(0.0f)
                val body = SpineBodyController(owner.landscape, spineObject)
                body.setAnimationName("animation")
                val actor = DeferredBodyActor(owner.landscapeView, body)
                actor.name = "splash"
                actor.zOrderUpdateEnabled = true
                actor.scale = 0.7109375f
                actor.attach()
                owner.getContainer().addChild(actor)
            }
        }
    }

    /**
     * Same flow as SplashLoader, producing an actor named "splash_loop".
     */
    private class SplashLoopLoader(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            val spineObject = task.obj ?: return
            owner.landscape.threadController.post(SplashLoopSpawnAction(spineObject, owner))
        }

        private class SplashLoopSpawnAction(
            private val spineObject: SpineObject,
            private val owner: Village2Landscape,
        ) : Function0<Unit> {
            override fun invoke() {
                spineObject.setPlaying(true)
                spineObject.setDefaultMix(0.0f)
                val body = SpineBodyController(owner.landscape, spineObject)
                body.setAnimationName("animation")
                val actor = DeferredBodyActor(owner.landscapeView, body)
                actor.name = "splash_loop"
                actor.zOrderUpdateEnabled = true
                // The scale is about 0.21328125, three tenths of the 0.7109375 used by most actors
                // in this layer.
                actor.scale = 0.2132812425494194f
                actor.attach()
                owner.getContainer().addChild(actor)
            }
        }
    }

    private class StickSpawner(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            val spineObject = task.obj ?: return
            owner.landscape.threadController.post(StickSpawnAction(spineObject, owner))
        }

        private class StickSpawnAction(
            private val spineObject: SpineObject,
            private val owner: Village2Landscape,
        ) : Function0<Unit> {
            override fun invoke() {
                spineObject.setPlaying(true)
                spineObject.setDefaultMix(0.0f)
                // Track 0 is set directly on the skeleton, as well as through the body controller.
                spineObject.setAnimation(0, "animation", true, false)
                val body = SpineBodyController(owner.landscape, spineObject)
                body.setAnimationName("animation")
                val actor = DeferredBodyActor(owner.landscapeView, body)
                actor.name = "stick"
                actor.zOrderUpdateEnabled = true
                // Starts hidden at world x 0, z 400; this action never makes it visible.
                actor.isVisible = false
                actor.scale = 0.7109375f
                actor.worldX = 0.0f
                actor.worldZ = 400.0f
                actor.attach()
                owner.getContainer().addChild(actor)
            }
        }
    }

    /**
     * Set only by addBall, which runs only when the landscape forces its nav graph. Reading it
     * otherwise throws, as with any unset lateinit.
     */
    lateinit var ball: LandscapeActor
    /**
     * dog and horse are set in onAttached. cat is set there only when DebugFlags.isDebug is on,
     * and otherwise stays null.
     */
    private var dog: DeferredBodyActor? = null
    private var cat: DeferredBodyActor? = null
    private var horse: DeferredBodyActor? = null
    /**
     * Preloaded skeletons, filled by createPreloadTask's callbacks or the set*Spine setters and
     * read in onAttached. One still null at that point means its prop is skipped.
     */
    private var door_spn: SpineObject? = null
    private var well_spn: SpineObject? = null
    private var stump_spn: SpineObject? = null
    private var tree_spn: SpineObject? = null
    /**
     * Created in onAttached. detach calls stopTimer on it, so detaching a layer that was never
     * attached throws.
     */
    lateinit var chickenFlock: ChickenManager
    /**
     * Null until the posted grandpa spawn runs. Every player-driven handler checks it.
     */
    var playerActor: DeferredBodyActor? = null
    /**
     * Tap counter for skin cycling, where frame++ % 5 picks the skin. Taps 1 to 5 give holiday,
     * naked_flowers, naked_gray, naked_strip and normal, and tap 6 gives holiday again.
     */
    private var frame = 0

    // Switches the player's skin to the next one of five on every event
    private val skinSwitchListener = object : EventListener<RsMotionEvent> {
        override fun onEvent(value: RsMotionEvent) {
            if (playerActor == null) {
                return
            }
            val actor = checkNotNull(playerActor)
            // Throws ClassCastException if the player's body display object is not a SpineObject.
            val spine = actor.getController().getDisplayObject() as SpineObject
            when (frame++ % 5) {
                0 -> spine.skeleton.setSkin("holiday")
                1 -> spine.skeleton.setSkin("naked_flowers")
                2 -> spine.skeleton.setSkin("naked_gray")
                3 -> spine.skeleton.setSkin("naked_strip")
                4 -> spine.skeleton.setSkin("normal")
            }
            // Returns the skeleton to its setup pose after each skin change, so it is drawn fresh
            // in the new skin.
            spine.skeleton.setToSetupPose()
        }
    }

    /**
     * Looked up by name on every read. The cast throws if the container has no "buttons" child or
     * that child is not a container.
     */
    val buttons: DisplayObjectContainer get() {
        return getContainer().getChildByName("buttons") as DisplayObjectContainer
    }

    fun playWaterEffects() {
        // Both effects load from the same archive independently, so they can be added in either
        // order.
        this.startWaterPluhLoad("assets://landscape/village2/grandpa.zip");
        this.startWaterSplashLoad("assets://landscape/village2/grandpa.zip");
    }

    fun playStickEffect() {
        // Loads the stick on demand and places it at the same world spot as the water effects.
        this.startStickLoad("assets://landscape/village2/grandpa.zip");
    }

    private fun createDoorLoadTask(dir: String): SpineLoadTask {
        // Only built here; createPreloadTask adds it to its composite and starts it.
        val task = SpineLoadTask(landscape.renderer, dir, "grandpa", *arrayOf("door.skel"))
        task.onFinishCallbackFun = { onDoorLoaded(task) }
        return task
    }

    private fun onDoorLoaded(task: SpineLoadTask) {
        // On error door_spn keeps whatever it held, and addDoor skips the door if that is null.
        if (task.error != null) {
            return
        }
        door_spn = task.getSpineObject("door")
    }

    private fun startGrandpaLoad(dir: String) {
        val task = SpineLoadTask(landscape.renderer, dir, "grandpa", *arrayOf("grandpa.skel", "fisherman.skel"))
        // the player joins the layer, with its script and buttons, as GrandpaLoader spawns it
        task.onFinishCallbackFun = GrandpaLoader(task, this)
        task.start()
    }

    /**
     * Builds an idle fisherman player from the load's fisherman skeleton and stores it as
     * playerActor. It does not add the actor to the container or show the buttons;
     * startGrandpaLoad wires GrandpaLoader, not this method.
     */
    private fun onGrandpaLoaded(task: SpineLoadTask) {
        if (task.error != null) {
            return
        }
        val bodyController = SpineBodyController(landscape, task.getSpineObject("fisherman"))
        bodyController.setAnimation("idle")
        playerActor = DeferredBodyActor(landscapeView, bodyController)
        playerActor!!.name = "fisherman"
        playerActor!!.setZOrderUpdateEnabled(true)
        playerActor!!.setScale(0.7109375f)
        playerActor!!.refresh()
    }

    private fun startWaterPluhLoad(dir: String) {
        // The water effects and the stick each load their own skeleton on demand and land at world
        // x -9, y -18.75, z -3.
        val task = SpineLoadTask(landscape.renderer, dir, "grandpa", *arrayOf("water_pluh.skel"))
        task.onFinishCallbackFun = { onWaterPluhLoaded(task) }
        task.start()
    }

    private fun onWaterPluhLoaded(task: SpineLoadTask) {
        if (task.error != null) {
            return
        }
        val controller = SpineBodyController(landscape, task.getSpineObject("water_pluh"))
        controller.setAnimation("animation")
        val actor = DeferredBodyActor(landscapeView, controller)
        actor.name = "water_pluh"
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.7109375f)
        actor.setWorldX(-9.0f)
        actor.setWorldY(-18.75f)
        actor.setWorldZ(-3.0f)
        actor.refresh()
        getContainer().addChild(actor)
    }

    private fun startWaterSplashLoad(dir: String) {
        val task = SpineLoadTask(landscape.renderer, dir, "grandpa", *arrayOf("water_splash.skel"))
        task.onFinishCallbackFun = { onWaterSplashLoaded(task) }
        task.start()
    }

    private fun onWaterSplashLoaded(task: SpineLoadTask) {
        if (task.error != null) {
            return
        }
        val controller = SpineBodyController(landscape, task.getSpineObject("water_splash"))
        controller.setAnimation("animation")
        val actor = DeferredBodyActor(landscapeView, controller)
        actor.name = "water_splash"
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.7109375f)
        actor.setWorldX(-9.0f)
        actor.setWorldY(-18.75f)
        actor.setWorldZ(-3.0f)
        actor.refresh()
        getContainer().addChild(actor)
    }

    private fun startStickLoad(dir: String) {
        val task = SpineLoadTask(landscape.renderer, dir, "grandpa", *arrayOf("stick.skel"))
        task.onFinishCallbackFun = { onStickLoaded(task) }
        task.start()
    }

    private fun onStickLoaded(task: SpineLoadTask) {
        if (task.error != null) {
            return
        }
        val controller = SpineBodyController(landscape, task.getSpineObject("stick"))
        controller.setAnimation("animation")
        val actor = DeferredBodyActor(landscapeView, controller)
        actor.name = "stick"
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.7109375f)
        actor.setWorldX(-9.0f)
        actor.setWorldY(-18.75f)
        actor.setWorldZ(-3.0f)
        actor.refresh()
        getContainer().addChild(actor)
    }

    private fun createWoodLogLoadTask(dir: String): SpineLoadTask {
        // Started by createPreloadTask like the door task; its result becomes the stump.
        val task = SpineLoadTask(landscape.renderer, dir, "grandpa", *arrayOf("wood_log.skel"))
        task.onFinishCallbackFun = { onWoodLogLoaded(task) }
        return task
    }

    private fun onWoodLogLoaded(task: SpineLoadTask) {
        if (task.error != null) {
            return
        }
        stump_spn = task.getSpineObject("wood_log")
    }

    private fun createTreeLoadTask(dir: String): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, dir, "grandpa", *arrayOf("tree.skel"))
        task.onFinishCallbackFun = { onTreeLoaded(task) }
        return task
    }

    private fun onTreeLoaded(task: SpineLoadTask) {
        if (task.error != null) {
            return
        }
        tree_spn = task.getSpineObject("tree")
    }

    private fun createWellLoadTask(dir: String): SpineLoadTask {
        val task = SpineLoadTask(landscape.renderer, dir, "grandpa", *arrayOf("well.skel"))
        task.onFinishCallbackFun = { onWellLoaded(task) }
        return task
    }

    private fun onWellLoaded(task: SpineLoadTask) {
        if (task.error != null) {
            return
        }
        well_spn = task.getSpineObject("well")
    }

    private fun onContextDelta(event: DeltaEvent?) {
        // Throws if the event is null or its delta is not a LandscapeContextDelta.
        val delta = (event as DeltaEvent).delta as LandscapeContextDelta
        // all marks a full update, so each branch also runs when it is set.
        if (delta.all || delta.daytime) {
            this.chickenFlock.refreshChickens()
        }
        if (delta.all || delta.weather) {
            Logger.debug("clouds=" + this.context2.getWeather().sky.clouds)
        }
        // Astro state is logged only when the whole context changed, or when a moment delta is
        // whole or astro. A moment delta of any other kind is ignored.
        if (delta.all || delta.moment != null && ((delta.moment!!.all || delta.moment!!.astro))) {
            val astro: MomentAstro = this.context2.getAstro()
            Logger.debug("isSunset=" + astro.isSunsetWatchingTime() + ", sun.elevation=" + astro.getSunMoonState().sun.elevation)
        }
    }

    private fun addBall(): Unit {
        // A yellow circle of radius 20 with its pivot y equal to the radius. The shadow added
        // below copies that pivot so both line up.
        val shape = CircleShape()
        shape.setColor(0xffff00)
        shape.radius = 20f
        shape.setPivotY(shape.radius)
        ball = LandscapeActor(landscapeView, shape)
        ball.name = "ball"
        ball.setZOrderUpdateEnabled(true)
        val spot = FilterFactory.Factory.create(ShadowFilter(Renderer.get(), 15))
        spot.setText("")
        spot.setX(10f)
        spot.setPivotY(shape.getPivotY())
        ball.addChild(spot)
        getContainer().addChild(ball)
        // World placement comes after the ball joins the container: z 210, with x and y at 0.
        ball.setWorldZ(210f)
        ball.setWorldX(0f)
        ball.setWorldY(0f)
    }

    private fun addCat(): DeferredBodyActor {
        // Unlike the props, the skeleton is not preloaded. The controller gets an empty
        // SpineObject plus an asset dir, skeleton name and file.
        val controler = SpineBodyController(landscape, SpineObject(renderer2))
        controler.setAssetDir("cat")
        controler.setSkeletonName("cat")
        controler.setSkeletonFiles("cat.skel")
        controler.setAnimation("walk/default")
        // The local is named dog but holds the cat. It shares the dog's spot at x -54, z 326, at a
        // larger scale.
        val dog = DeferredBodyActor(landscapeView, controler)
        dog.name = "cat"
        dog.setScale(0.284375f)
        dog.setWorldX(-54f)
        dog.setWorldY(0f)
        dog.setWorldZ(326f)
        getContainer().addChild(dog)
        return dog
    }

    private fun addDog(): DeferredBodyActor {
        val controler = SpineBodyController(landscape, SpineObject(renderer2))
        controler.setAssetDir("dog")
        controler.setSkeletonName("dog")
        controler.setSkeletonFiles("dog.skel")
        controler.setAnimation("walk/default")
        val dog = DeferredBodyActor(landscapeView, controler)
        dog.name = "dog"
        // Same position as the cat, at 0.0853125.
        dog.setScale(0.0853125f)
        dog.setWorldX(-54f)
        dog.setWorldY(0f)
        dog.setWorldZ(326f)
        getContainer().addChild(dog)
        return dog
    }

    private fun addHorse(): DeferredBodyActor {
        val controler = SpineBodyController(landscape, SpineObject(renderer2))
        controler.setAssetDir("horse")
        controler.setSkeletonName("horse")
        controler.setSkeletonFiles("horse.skel")
        controler.setAnimation("walk/default")
        val horse = DeferredBodyActor(landscapeView, controler)
        horse.name = "horse"
        // The horse gets only a scale here, with no world position.
        horse.setScale(0.0853125f)
        getContainer().addChild(horse)
        return horse
    }

    override fun onAttached() {
        // Order matters here. Containers are prepared before anything is added. The buttons are
        // hidden in setupButtonListeners before the player load starts, so the spawn's
        // resetButtons shows them afterwards and is not undone.
        super.onAttached()
        ActorContainers.prepare(this.container)
        // Throws ClassCastException if the landscape is not a VillageLandscape2.
        if ((landscape as VillageLandscape2).isNavGraphForced) addBall()
        setupButtonListeners()
        // Removed again in onDetachShallow.
        landscape.context.onChange.add(::onContextDelta)
        chickenFlock = ChickenManager(landscapeView)
        startGrandpaLoad("assets://landscape/village2/grandpa.zip")
        // Each animal gets its script right after it is built. Dog and horse are always created,
        // and the cat only in debug.
        dog = addDog()
        dog?.runScript(DogScript(checkNotNull(dog)))
        horse = addHorse()
        horse?.runScript(GrandpaCreature(checkNotNull(horse)))
        if (DebugFlags.isDebug) {
            cat = addCat()
            cat?.runScript(CatScript(checkNotNull(cat)))
        }
        // Daylight is applied once here; later daytime or full deltas call refreshChickens
        // instead.
        chickenFlock.updateDaylight()
        // Props rely on createPreloadTask having filled their *_spn fields. Any still null are
        // skipped without error.
        addDoor()
        addWell()
        addStump()
        addTree()
    }

    /**
     * Door actor at world (-2, -5, 456), scaled larger than the others at 1.2085937. A press on it
     * starts the player's move when the player's script is DogBehavior.
     */
    private fun addDoor() {
        val spine = door_spn ?: return
        val controller = SpineBodyController(landscape, spine)
        controller.setAnimation("idle")
        val actor = DeferredBodyActor(landscapeView, controller)
        actor.name = "door"
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(1.2085937f)
        actor.setWorldX(-2.00f)
        actor.setWorldY(-5.00f)
        actor.setWorldZ(456f)
        actor.refresh()
        actor.onMotion.add({
            // isPlus filters the motion events. Inside, the inner it is the player's script, not
            // the event.
            if ((it as RsMotionEvent).isPlus()) {
                playerActor?.script?.let {
                    if (it is DogBehavior) {
                        (it as DogBehavior).startMove()
                    }
                }
            }
        })
        getContainer().addChild(actor)
    }

    private fun addWell() {
        val spine = well_spn ?: return
        val controller = SpineBodyController(landscape, spine)
        controller.setAnimation("animation")
        // The "well" slot gets its color transform before the actor is built.
        spine.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        // Throws if the landscape has no season. Spot 33's point gives world x, and its y plus 2
        // gives world z: a point (120, 300) puts the well at x 120, z 302.
        val value = checkNotNull(landscape.season).getSpot(33).getPoint()
        val actor = DeferredBodyActor(landscapeView, controller)
        actor.name = "well_spn"
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.7109375f)
        actor.setWorldX(value.x)
        actor.setWorldY(0f)
        actor.setWorldZ(value.y + 2)
        actor.refresh()
        getContainer().addChild(actor)
    }

    private fun addStump() {
        val spine = stump_spn ?: return
        val controller = SpineBodyController(landscape, spine)
        controller.setAnimation("animation")
        // Same placement rule as the well, taken from spot 35.
        val value = checkNotNull(landscape.season).getSpot(35).getPoint()
        val actor = DeferredBodyActor(landscapeView, controller)
        actor.name = "stump_spn"
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.7109375f)
        actor.setWorldX(value.x)
        actor.setWorldY(0f)
        actor.setWorldZ(value.y + 2)
        actor.refresh()
        getContainer().addChild(actor)
    }

    private fun addTree() {
        val spine = tree_spn ?: return
        val controller = SpineBodyController(landscape, spine)
        controller.setAnimation("animation")
        // Same placement rule as the well, taken from spot 8.
        val value = checkNotNull(landscape.season).getSpot(8).getPoint()
        val actor = DeferredBodyActor(landscapeView, controller)
        actor.name = "tree_spn"
        actor.setZOrderUpdateEnabled(true)
        actor.setScale(0.7109375f)
        actor.setWorldX(value.x)
        actor.setWorldY(0f)
        actor.setWorldZ(value.y + 2)
        actor.refresh()
        getContainer().addChild(actor)
    }

    private fun setupButtonListeners() {
        // The whole bar is hidden in context modes 4 and 2 and shown in any other mode.
        buttons.setVisible(landscape.context.mode != 4 && landscape.context.mode != 2)
        // The ten buttons fetched with getChildByName are the ones showButtons also shows. Each is
        // made interactive and hidden until a player exists.
        val house = buttons.getChildByName("house")
        house.setInteractive(true)
        house.setVisible(false)
        // Each player button forwards a press to one DogBehavior method of the player's script,
        // for example house to startHowl. The pairings are set only by this code, and other script
        // types are ignored.
        house.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                playerActor?.script?.let {
                    if (it is DogBehavior) {
                        (it as DogBehavior).startHowl()
                    }
                }
            }
        })
        val fish = buttons.getChildByName("fish")
        fish.setInteractive(true)
        fish.setVisible(false)
        fish.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                playerActor?.script?.let {
                    if (it is DogBehavior) {
                        (it as DogBehavior).startFishing()
                    }
                }
            }
        })
        // dog and horse are never hidden. They act on those animals' own scripts and do not need
        // the player.
        val playDog = buttons.getChildByName("dog")
        playDog.setInteractive(true)
        playDog.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                dog?.let {
                    (it.script as? DogScript)?.onTap()
                }
            }
        })
        val dogPlay = buttons.getChildByName("dog_play")
        dogPlay.setInteractive(true)
        dogPlay.setVisible(false)
        // Needs both the dog and a player running DogBehavior. The scripted run gets an empty
        // completion lambda.
        dogPlay.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                this.dog?.let {
                    val dogscript = playerActor?.script as? DogBehavior
                    dogscript?.startScripted(it, { })
                }
            }
        })
        val horse_btn = buttons.getChildByName("horse")
        horse_btn.setInteractive(true)
        horse_btn.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                horse?.let {
                    (it.script as? GrandpaCreature)?.showRandomGrandpa()
                }
            }
        })
        val workout = buttons.getChildByName("workout")
        workout.setInteractive(true)
        workout.setVisible(false)
        workout.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                playerActor?.script?.let {
                    if (it is DogBehavior) {
                        (it as DogBehavior).startSpin()
                    }
                }
            }
        })
        val yoga = buttons.getChildByName("yoga")
        yoga.setInteractive(true)
        yoga.setVisible(false)
        yoga.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                playerActor?.script?.let {
                    if (it is DogBehavior) {
                        (it as DogBehavior).startSpinAlt()
                    }
                }
            }
        })
        val swim = buttons.getChildByName("swim")
        swim.setInteractive(true)
        swim.setVisible(false)
        swim.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                playerActor?.script?.let {
                    if (it is DogBehavior) {
                        (it as DogBehavior).startTurn(false)
                    }
                }
            }
        })
        val duck = buttons.getChildByName("duck")
        duck.setInteractive(true)
        duck.setVisible(false)
        duck.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                playerActor?.script?.let {
                    if (it is DogBehavior) {
                        (it as DogBehavior).startTurn(true)
                    }
                }
            }
        })
        val bucket = buttons.getChildByName("bucket")
        bucket.setInteractive(true)
        bucket.setVisible(false)
        bucket.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                playerActor?.script?.let {
                    if (it is DogBehavior) {
                        (it as DogBehavior).startRest()
                    }
                }
            }
        })
        val wood_cut = buttons.getChildByName("wood_cut")
        wood_cut.setInteractive(true)
        wood_cut.setVisible(false)
        wood_cut.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                playerActor?.script?.let {
                    if (it is DogBehavior) {
                        (it as DogBehavior).startShake()
                    }
                }
            }
        })
        val thinking = buttons.getChildByName("thinking")
        thinking.setInteractive(true)
        thinking.setVisible(false)
        thinking.onMotion.add({
            if ((it as RsMotionEvent).isPlus()) {
                playerActor?.script?.let {
                    if (it is DogBehavior) {
                        (it as DogBehavior).startWag()
                    }
                }
            }
        })
        // These six buttons may be missing from the layout and are then skipped, here and in
        // showButtons.
        buttons.getChildByNameOrNull("sunbathe")?.let {
            // The seven buttons from sunbathe to scythe follow the same pattern, but they are
            // looked up with getChildByNameOrNull.
            it.setInteractive(true)
            it.setVisible(false)
            it.onMotion.add({
                if ((it as RsMotionEvent).isPlus()) {
                    playerActor?.script?.let {
                        if (it is DogBehavior) it.startPlay()
                    }
                }
            })
        }
        buttons.getChildByNameOrNull("mushroom")?.let {
            it.setInteractive(true)
            it.setVisible(false)
            it.onMotion.add({
                if ((it as RsMotionEvent).isPlus()) {
                    playerActor?.script?.let {
                        if (it is DogBehavior) it.startDrink()
                    }
                }
            })
        }
        buttons.getChildByNameOrNull("bench")?.let {
            it.setInteractive(true)
            it.setVisible(false)
            it.onMotion.add({
                if ((it as RsMotionEvent).isPlus()) {
                    playerActor?.script?.let {
                        if (it is DogBehavior) it.startSniff()
                    }
                }
            })
        }
        buttons.getChildByNameOrNull("spade")?.let {
            it.setInteractive(true)
            it.setVisible(false)
            it.onMotion.add({
                if ((it as RsMotionEvent).isPlus()) {
                    playerActor?.script?.let {
                        if (it is DogBehavior) it.startDig()
                    }
                }
            })
        }
        buttons.getChildByNameOrNull("tamburin")?.let {
            it.setInteractive(true)
            it.setVisible(false)
            it.onMotion.add({
                if ((it as RsMotionEvent).isPlus()) {
                    playerActor?.script?.let {
                        if (it is DogBehavior) it.startStretch()
                    }
                }
            })
        }
        buttons.getChildByNameOrNull("shake_tree")?.let {
            it.setInteractive(true)
            it.setVisible(false)
            it.onMotion.add({
                if ((it as RsMotionEvent).isPlus()) {
                    playerActor?.script?.let {
                        if (it is DogBehavior) it.startBark()
                    }
                }
            })
        }
        buttons.getChildByNameOrNull("scythe")?.let {
            it.setInteractive(true)
            it.setVisible(false)
            it.onMotion.add({
                if ((it as RsMotionEvent).isPlus()) {
                    playerActor?.script?.let {
                        if (it is DogBehavior) it.startEat()
                    }
                }
            })
        }
    }

    override fun onDetachShallow() {
        // Disposes the container only once, then detaches the context listener. The fresh
        // ::onContextDelta reference matches the one added in onAttached, because Kotlin bound
        // references to the same function and receiver compare equal.
        if (!getContainer().isDisposed()) {
            getContainer().dispose()
        }
        landscape.context.onChange.remove(::onContextDelta)
        super.onDetachShallow()
    }

    override fun detach() {
        // The chicken timer is stopped before the base detach.
        this.chickenFlock.stopTimer()
        super.detach()
    }

    private fun showButtons() {
        // The ten required buttons use getChildByName, and the seven optional ones are skipped
        // when absent. dog and horse are left alone because they are never hidden.
        buttons.getChildByName("house").setVisible(true)
        buttons.getChildByName("fish").setVisible(true)
        buttons.getChildByName("workout").setVisible(true)
        buttons.getChildByName("yoga").setVisible(true)
        buttons.getChildByName("swim").setVisible(true)
        buttons.getChildByName("duck").setVisible(true)
        buttons.getChildByName("bucket").setVisible(true)
        buttons.getChildByName("dog_play").setVisible(true)
        buttons.getChildByName("wood_cut").setVisible(true)
        buttons.getChildByName("thinking").setVisible(true)
        buttons.getChildByNameOrNull("sunbathe")?.setVisible(true)
        buttons.getChildByNameOrNull("mushroom")?.setVisible(true)
        buttons.getChildByNameOrNull("bench")?.setVisible(true)
        buttons.getChildByNameOrNull("spade")?.setVisible(true)
        buttons.getChildByNameOrNull("tamburin")?.setVisible(true)
        buttons.getChildByNameOrNull("shake_tree")?.setVisible(true)
        buttons.getChildByNameOrNull("scythe")?.setVisible(true)
    }

    override fun createPreloadTask(): Task {
        // All four prop tasks start together under one composite, and the caller gets it already
        // started. A failed load leaves its field null, and that prop is skipped in onAttached.
        val tasks = CompositeTask()
        tasks.add(createDoorLoadTask("assets://landscape/village2/grandpa.zip"))
        tasks.add(createWellLoadTask("assets://landscape/village2/grandpa.zip"))
        tasks.add(createWoodLogLoadTask("assets://landscape/village2/grandpa.zip"))
        tasks.add(createTreeLoadTask("assets://landscape/village2/grandpa.zip"))
        tasks.start()
        return tasks
    }

    private val renderer2 get() = renderer

    /** Taps on the player switch its skin. */
    val skinListener: EventListener<RsMotionEvent> get() = skinSwitchListener

    /** The layer's own container, where its walkers' skeleton actors live. */
    fun getSkeletonContainer() = getContainer()

    /**
     * Entry point for the change-binding classes; it goes straight to onContextDelta.
     */
    fun onLandscapeContextChange(delta: DeltaEvent) = onContextDelta(delta)

    /**
     * Renamed on the JVM so it does not clash with the setter generated for playerActor, which has
     * the same signature.
     */
    @JvmName("assignPlayerActor")
    fun setPlayerActor(actor: DeferredBodyActor?) {
        playerActor = actor
    }

    /**
     * Setters used by the load handler classes. A null clears the prop, which addDoor and the
     * others then skip.
     */
    fun setDoorSpine(spine: SpineObject?) {
        door_spn = spine
    }

    fun setWellSpine(spine: SpineObject?) {
        well_spn = spine
    }

    fun setStumpSpine(spine: SpineObject?) {
        stump_spn = spine
    }

    fun setTreeSpine(spine: SpineObject?) {
        tree_spn = spine
    }

    /** With a player in the scene its action buttons show. */
    fun resetButtons() {
        // Only ever shows the buttons; with no player it leaves them as they are.
        if (playerActor != null) showButtons()
    }
}

/**
 * Wraps the vararg skeleton files into an array for the library constructor, so "door.skel"
 * becomes arrayOf("door.skel").
 */
private fun SpineLoadTask(renderer: rs.lib.mp.pixi.MpPixiRenderer, folder: String, atlas: String, vararg skel: String) =
    rs.lib.mp.spine.SpineLoadTask(renderer, folder, atlas, arrayOf(*skel))

/**
 * The cast is unchecked, so nothing here checks what the signal passes to f. The handlers in this
 * file cast the event themselves.
 */
@Suppress("UNCHECKED_CAST")
private fun <E> rs.lib.mp.event.Signal<*>.add(f: (E) -> Unit) = subscribe(f as (Any?) -> Unit)

/**
 * Uses the same cast as add, so removal works only with a function equal to the one that was
 * added.
 */
@Suppress("UNCHECKED_CAST")
private fun <E> rs.lib.mp.event.Signal<*>.remove(f: (E) -> Unit) = removeFunction(f as (Any?) -> Unit)

/** Brings the actor's depth order and hit area up to date with its (loaded) body. */
private fun DeferredBodyActor.refresh() {
    isZOrderUpdateEnabled = true
    updateHitRect()
}

/**
 * Attaching does exactly what refresh does.
 */
private fun DeferredBodyActor.attach() = refresh()

private fun DeferredBodyActor.getController() = getBodyCon()

private fun app.actor.ActorBody.getDisplayObject() = displayObject

/** The bar drawn over this one: added to the rect's parent at the rect's place, on top of it. */
private fun SolidRect.addChild(child: rs.lib.mp.pixi.DisplayObject) {
    // A rect at (-50, -130) and a child at (0, 0) put the child at (-50, -130) in the rect's
    // parent. The rect must already have a parent for requireParent to succeed.
    child.x += x
    child.y += y
    requireParent().addChild(child)
}
