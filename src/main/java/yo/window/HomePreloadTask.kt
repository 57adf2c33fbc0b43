package yo.window

import text.FilterFactory
import app.debug.HostFragmentBase
import ads.Advertising
import audio.Metrics
import main.MainModel
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import thread.AbstractGLThreadController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.YoAdvertisingAccess
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.SoundOptions
import core.Clock
import rs.lib.mp.pixi.TextureAtlasLoader
import rs.lib.mp.task.ManualTask
import services.AppServices

/**
 * The preload of the home window: it runs the location autodetect first (when the window makes
 * one) and, once every part has finished well, makes the window's main model and hands it to the
 * window.
 */
abstract class HomePreloadTask(private val host: HostFragmentBase) : CompositeTask() {
    /** The window's side that the preload sets up: its sound, ads and GL thread. */
    inner class App {
        fun setSoundOn(value: Boolean) {
            Metrics.setVolume(if (value) SoundOptions.volume else 0f)
        }

        var audioManager: Metrics
            get() = host.soundManager
            set(value) {
                host.soundManager = value
            }

        /** The ad SDK; null where there is none. */
        val adManager: Advertising?
            get() = YoAdvertisingAccess.getAdvertising()

        /** Creates the window's popup ad controller, which starts loading its ad. */
        fun startAds() {
            host.getAdController()
        }

        /** GL thread, the surface is up: the window takes its thread, and the UI atlas is loaded. */
        fun setThreadController(controller: AbstractGLThreadController) {
            host.setThreadController(controller)
            loadUiAtlas()
        }
    }

    protected val app = App()

    /** A permission prompt of the preload is open. */
    var isRequestingPermissions = false
        private set

    protected fun setRequestingPermissions(value: Boolean) {
        isRequestingPermissions = value
    }

    /**
     * GL thread: the atlas of the UI's textures (the HUD's icons) is loaded into the new stage's
     * renderer; it goes on the stage, which disposes it with itself. Then the landscapes' common
     * pieces (StageAssets.landscapeAtlas). The preload (on the main thread) waits for both.
     */
    private fun loadUiAtlas() {
        val stage = AppServices.getInstance()
        val wait = ManualTask()
        wait.setName("UI atlas")
        wait.start()
        Clock.getMainThread().post { if (!isCancelled && !isFinished) add(wait) }
        loadStageAtlases(stage) { Clock.getMainThread().post { wait.done() } }
    }

    /** The task that detects where the user is; null for none. */
    protected open fun createLocationAutodetectTask(): Task? = null

    /** Reads the device's position from the geo location service. */
    protected fun createGeoLocationTask(): Task = GeoLocationTask()

    /** The location model, to be refreshed (invalidate) when its inputs change. */
    protected fun updateModel(): LocationManager = YoModel.locationManager

    /** Gives the scene's compass its saved style once the GL surface is there; none by default. */
    protected open fun restoreCompassStyle() {}

    protected abstract fun createMainModel(clientItem: String): MainModel

    open fun onAppStart() {}

    open fun onAppStop() {}

    override fun doInit() {
        val task = createLocationAutodetectTask() ?: return
        // A failed detection leaves the last known location; the window still opens.
        add(task, true)
    }

    override fun doFinish(e: TaskEvent) {
        if (!isSuccess) return
        // the view shows the location the preload settled on (its location lives on this thread)
        val view = createMainModel(host.clientItem)
        view.getLocation().location.select(YoModel.locationManager.selectedId)
        host.setView(view)
    }

    private class GeoLocationTask : Task() {
        init {
            name = "GeoLocationTask"
        }

        override fun doRun() {
            YoModel.locationManager.geoLocationMonitor.update()
        }
    }

    companion object {
        /** The UI atlas in the assets: ui/ui_atlas.png with its regions in ui/ui_atlas.xml. */
        const val UI_ATLAS_PATH = "ui/ui_atlas"

        /** GL thread: the UI atlas goes on the [stage] (its glyph area to the font manager), then the landscapes' common pieces; then [done]. */
        fun loadStageAtlases(stage: AppServices, done: () -> Unit) {
            val loader = TextureAtlasLoader(stage.renderer, UI_ATLAS_PATH)
            loader.onFinishSignal.add {
                if (loader.isSuccess) {
                    stage.setTextureAtlas(loader.atlas)
                    // the text fields' glyphs are packed into the atlas' reserved area
                    FilterFactory.fontManager.initTextureAtlas(loader.atlas)
                }
                val commons = stage.assets.createLandscapeAtlasLoadTask()
                commons.onFinishSignal.add { done() }
                commons.start()
            }
            loader.start()
        }
    }
}
