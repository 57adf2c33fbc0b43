package app.landscape3

import app.actor.DeferredBodyActor
import app.character.AvatarController
import app.character.DogBehavior
import app.landscape.spine.SpineBodyController
import platform.DebugFlags
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.TaskEvent
import color.ColorUtils

class Village2Landscape {
    /**
     * Forwards every delta to onLandscapeContextChange on the owner; LandscapeChangeListener below
     * does the same.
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
     * Accepts an AvatarController and ignores it.
     */
    class EmptyEventHandler : Function1<AvatarController, Unit> {
        override operator fun invoke(event: AvatarController) {
            onEvent(event)
        }

        fun onEvent(event: AvatarController) {
        }
    }

    /**
     * Spawns the grandpa actor once its spine load finishes.
     */
    private class GrandpaLoader(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            // A cancelled or failed load spawns nothing, and so does a successful load with a null
            // object.
            if (task.isCancelled || !task.isSuccess) return
            val spineObject = task.obj ?: return
            // The spawn is posted to the landscape thread controller rather than run inside this
            // task callback.
            owner.landscape.threadController.post(GrandpaSpawnAction(spineObject, owner))
        }

        private class GrandpaSpawnAction(
            private val spineObject: SpineObject,
            private val owner: Village2Landscape,
        ) : Function0<Unit> {
            override fun invoke() {
                spineObject.setPlaying(true)
                // Grandpa uses a 0.1 default mix, so animation changes crossfade; the splash and
                // stick actors use 0.
                spineObject.setDefaultMix(0.1f)
                spineObject.skeleton.setSkin("holiday")
                spineObject.setSlotColorTransform("hat", floatArrayOf(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
                spineObject.setSlotColorTransform("hat_1", floatArrayOf(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
                spineObject.setSlotColorTransform("wite", floatArrayOf(1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
                val body = SpineBodyController(owner.landscape, spineObject)
                body.setAnimationName("walk/walk")
                val actor = DeferredBodyActor(owner.landscapeView, body)
                actor.name = "grandpa"
                actor.zOrderUpdateEnabled = true
                actor.scale = 0.7109375f
                actor.attach()
                // Taps on grandpa go to the owner's skinListener.
                actor.onTap.add(owner.skinListener)
                actor.runScript(DogBehavior(actor))
                owner.container.addChild(actor)
                // Grandpa becomes the player actor before resetButtons runs at the end.
                owner.setPlayerActor(actor)
                if (DebugFlags.enabled) {
                    // Debug mood bar above the actor
                    val moodMeter1 = SolidRect()
                    moodMeter1.width = 100.0f
                    moodMeter1.height = 5.0f
                    // The bar is 100 wide, so an x of -50 centres it on the actor's origin.
                    moodMeter1.x = -50.0f
                    val hitRect = actor.hitRect
                    // The bar sits at 1.3 times the hit rect height above the origin: a height of
                    // 100 gives -130. With no hit rect it sits at 0.
                    moodMeter1.y = (hitRect?.height ?: 0.0f) * -1.3f
                    moodMeter1.color = ColorUtils.rgb(0.0f, 0.0f, 0.0f)
                    actor.addChild(moodMeter1)
                    val moodMeter2 = SolidRect()
                    // The named inner bar is a child of the black bar at 0,0 and has the same
                    // size, so it covers it completely.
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

    private class SpineHillLoadHandler(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            // Unlike the spawners, this passes task.obj on as it is, even when it is null.
            owner.setStumpSpine(task.obj)
        }
    }

    private class TreeLoadHandler(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            owner.setTreeSpine(task.obj)
        }
    }

    private class WellLoadHandler(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            owner.setWellSpine(task.obj)
        }
    }

    private class DoorLoadHandler(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        override fun invoke(event: TaskEvent) {
            if (task.isCancelled || !task.isSuccess) return
            owner.setDoorSpine(task.obj)
        }
    }

    private class SplashLoader(
        private val task: SpineLoadTask,
        private val owner: Village2Landscape,
    ) : Function1<TaskEvent, Unit> {
        /**
         * Spawns the one-off splash actor, with the same cancel, failure and null checks as the
         * grandpa loader.
         */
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
                spineObject.setDefaultMix(0.0f)
                val body = SpineBodyController(owner.landscape, spineObject)
                body.setAnimationName("animation")
                val actor = DeferredBodyActor(owner.landscapeView, body)
                actor.name = "splash"
                actor.zOrderUpdateEnabled = true
                actor.scale = 0.7109375f
                actor.attach()
                owner.container.addChild(actor)
            }
        }
    }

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
                // This is about 0.3 times the 0.7109375 scale used by the other actors, so the
                // loop splash draws much smaller.
                actor.scale = 0.2132812425494194f
                actor.attach()
                owner.container.addChild(actor)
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
                // The looping animation is started on track 0 before the body controller wraps the
                // object.
                spineObject.setAnimation(0, "animation", true, false)
                val body = SpineBodyController(owner.landscape, spineObject)
                body.setAnimationName("animation")
                val actor = DeferredBodyActor(owner.landscapeView, body)
                actor.name = "stick"
                actor.zOrderUpdateEnabled = true
                // The stick starts hidden at worldX 0, worldZ 400.
                actor.isVisible = false
                actor.scale = 0.7109375f
                actor.worldX = 0.0f
                actor.worldZ = 400.0f
                actor.attach()
                owner.container.addChild(actor)
            }
        }
    }
}
