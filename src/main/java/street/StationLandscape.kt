package street

import app.armature2.ArmatureFactoryCollectionLoadTask
import app.gfx.Projector
import app.street.actor.StateChangeEvent
import landscape.LandscapeView
import landscape.LandscapeView3
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.task.Task
import sound.SoundSettings
import train.CargoTrainView
import train.Locomotive
import train.Locomotive2
import train.PassengerTrain
import train.Train
import welrivex.PreloadTask
import welrivex.SceneryController
import welrivex.Street
import welrivex.WelriVex

/**
 * The station landscape: its street of houses, the terminal and the tower ([StreetLandscape]) and,
 * in front, the rails where the trains come in, stop at the terminal and go on; taps on its signs
 * go to its controller ([getController]): the cock on the roof crows, the barber's scissors snip.
 */
class StationLandscape : LandscapeView() {
    private val station = StationController()

    fun getController(): StationController = station

    override fun doInit() {
        val view = LandscapeView3(this)
        setModel(view)
        val projector = Projector()
        projector.setDistance(RAILS_Z * view.globalScale)
        view.setProjector(projector)
        val rails = Rails()
        view.rootPart.addChild2(StreetLandscape(rails, rails.street))
        view.rootPart.addChild2(rails)
    }

    inner class StationController {
        fun onCockTap() = play("cock")

        fun onScissorsTap() = play("scissors")

        private fun play(name: String) {
            context.soundManager?.play("yolib/$name", 0.1f * SoundSettings.masterVolume(), 0f)
        }
    }

    /**
     * The rails in front of the street: a passenger train pulled by its diesel locomotive (the
     * art's "locomotive", its driver a man of the town's actors) comes in, stops at the terminal
     * and goes on; once it has left, the next one comes the other way. The trains take turns: the
     * next is a cargo train, its steam locomotive (the art's "steam_locomotive", smoking and
     * letting off steam) pulling cargo wagons (the town's actors' "CargoCarSymbol", loaded at
     * random).
     */
    inner class Rails : WelriVex("rails") {
        private var preload: PreloadTask? = null
        private var loco: DisplayContainer? = null
        private var steamLoco: DisplayContainer? = null
        private var train: Train? = null
        /** The children of the locomotive's picture before the train was made (its own parts). */
        private var locoParts: List<DisplayObject> = emptyList()
        val street = Street(0f, 1200f, 1155f, 1165f)

        /** The steam locomotive's engine: its armature (its rod, turning as the engine's "default" track plays) on the town's actors' pictures. */
        private val engineLoad = ArmatureFactoryCollectionLoadTask("landscape/station").also { it.addSkeletons(arrayOf("engine"), 1f) }

        override fun createPreloadTask(): Task {
            val actors = PreloadTask(renderer).also { preload = it }
            return object : Task() {
                override fun doInit() {
                    add(actors)
                    add(engineLoad)
                }
            }
        }

        override fun onStart() {
            pendingTask = checkNotNull(preload).loadTask
            scale = globalScale
            setupRoads(arrayOf(street), emptyArray())
        }

        override fun onAttached() {
            preload?.let { actorsSpriteTree = it.spriteTree }
            preload = null
            super.onAttached()
            if (pendingTask == null) return
            loco = landscapeView.rootPart.getContainer().getChildByNameOrNull("locomotive") as? DisplayContainer ?: return
            steamLoco = landscapeView.rootPart.getContainer().getChildByNameOrNull("steam_locomotive") as? DisplayContainer
            steamLoco?.parent?.removeChild(steamLoco!!)
            sendTrain(2)
        }

        /** The locomotive's picture of [t]: the steam locomotive's for a cargo train. */
        private fun locoOf(t: Train): DisplayContainer = checkNotNull(if (t is PassengerTrain) loco else steamLoco)

        /** A train comes in at the view's side opposite to its [direction] (1: to the left, 2: to the right). */
        private fun sendTrain(direction: Int) {
            val cargo = train is PassengerTrain && steamLoco != null
            val t = if (cargo) Train(landscapeView, "cargo") else PassengerTrain(landscapeView)
            val loco = locoOf(t)
            locoParts = loco.children.toList()
            t.scale = 0.15f * globalScale
            t.autodispose = true
            // a driver stays in his cab: pinned, made anew in profile and sized by his picture
            val engineer = menController.manFactory.create("gentleman").also { it.isPinned = true; it.rebuild() }
            val headlight = checkNotNull(loco.getChildByNameOrNull("head_light"))
            if (cargo) {
                val engine = engineLoad.result.also { it.setSpriteTree(actorsSpriteTree) }.getOrCreateFactory("engine").getArmature("Engine")
                t.addVan(Locomotive(t, landscapeView, loco, engine, engineer, headlight))
                repeat(3) {
                    val wagon = CargoTrainView(t, actorsSpriteTree, landscapeView, actorsSpriteTree.requireDisplayObject("CargoCarSymbol"))
                    wagon.cargoSpec = CargoTrainView.CargoSpec().also { it.resolveDefaults() }
                    wagon.updateVisuals()
                    t.addVan(wagon)
                }
            } else {
                t.addVan(Locomotive2(t, landscapeView, loco, engineer, headlight))
            }
            t.direction = direction
            t.x = if (direction == 2) 0f else landscapeView.viewWidth.toFloat()
            t.y = RAILS_Z * globalScale
            t.setTargetX(landscapeView.viewWidth / 2f)
            t.stateDispatcher.addListener(trainListener)
            train = t
            addActor(t)
            t.start()
        }

        private val trainListener = object : EventListener<StateChangeEvent> {
            override fun onEvent(e: StateChangeEvent) {
                if (e.newState != 2) return
                // it has left the view: its locomotive, its driver gone home (and its smoke), waits for its next turn
                val t = checkNotNull(train)
                t.stateDispatcher.removeListener(this)
                val loco = locoOf(t)
                for (it in loco.children.toList()) if (it !in locoParts) { loco.removeChild(it); if (!it.isDisposed) it.dispose() }
                loco.parent?.removeChild(loco)
                sendTrain(3 - t.direction)
            }
        }

        override fun createSceneryController(): SceneryController? = null
    }

    companion object {
        /** The depth drawn at its own size: the rails. */
        private const val RAILS_Z = 1200f
    }
}
