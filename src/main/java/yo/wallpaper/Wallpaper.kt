package yo.wallpaper

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.wallpaper.model.WallpaperMoment
import app.wallpaper.view.CompactWallpaperView
import app.wallpaper.view.DetailedWallpaperView
import app.wallpaper.view.VillageLandscape2
import app.wallpaper.view.WallpaperViewController
import landscape.LandscapeTaskBase
import landscape.LandscapeTaskFactory
import rs.lib.mp.task.Task
import ui.WallpaperSettings
import yo.host.HostApp
import yo.lib.gl.AppGlSurface
import yo.lib.mp.model.YoModel
import yo.window.HomePreloadTask

/** The live wallpaper: each engine draws the landscape of the home location on a GL surface. */
class Wallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = WallpaperEngine()

    companion object {
        /** The engines drawing the user's wallpaper (previews aside): the system keeps one while this wallpaper is set. */
        @JvmStatic
        @Volatile
        var activeEngineCount = 0
            private set
    }

    inner class WallpaperEngine : Engine() {
        /** The wallpaper's location and time: made once the host has loaded (the wallpaper may start the process). */
        lateinit var moment: WallpaperMoment

        @JvmField
        var surfaceView: AppGlSurface = Surface()

        private val mainView = VillageLandscape2(surfaceView)
        private var controller: WallpaperController? = null
        private var view: WallpaperViewController? = null
        private var visible = false
        private var destroyed = false

        /** Set on the GL thread once its surface and the stage's atlases are there; the view is made when both it and the host are ready. */
        @Volatile
        private var glReady = false

        /** The landscape of the home location (resolved on the main thread), loaded on the GL thread. */
        @Volatile
        private var landscapeId: String? = null
        private var loadTask: LandscapeTaskBase? = null

        fun getMainView(): VillageLandscape2 = mainView

        fun getView(): WallpaperViewController? = view

        /** Draws into the wallpaper's surface instead of a window of its own. */
        private inner class Surface : AppGlSurface(this@Wallpaper) {
            /** The engine's holder, once the engine is created (GLSurfaceView's own before). */
            var wallpaperHolder: SurfaceHolder? = null

            override fun getHolder(): SurfaceHolder = wallpaperHolder ?: super.getHolder()

            override fun doGlSurfaceCreated() {
                HomePreloadTask.loadStageAtlases(mainView.getStage()) {
                    glReady = true
                    createView()
                }
            }
        }

        /** GL thread: the view with the home location's landscape, once the surface and the host are ready. */
        private fun createView() {
            val id = landscapeId
            if (view != null || !glReady || id == null) return
            val v = if (WallpaperSettings.windowed.isEnabled) CompactWallpaperView(this) else DetailedWallpaperView(this)
            view = v
            mainView.getStage().addChild(v)
            v.create()
            v.setSize(mainView.getStage().getPixelWidth().toFloat(), mainView.getStage().getPixelHeight().toFloat())
            mainView.content.landscape.getView().setPlay(visible && WallpaperSettings.isAnimationsEnabled)
            loadLandscape(id)
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            if (!isPreview) activeEngineCount++
            (surfaceView as Surface).wallpaperHolder = surfaceHolder
            setTouchEventsEnabled(false)
            HostApp.getInstance().startLoading {
                if (destroyed) return@startLoading
                moment = WallpaperMoment()
                mainView.moment = moment
                controller = WallpaperController(this)
                moment.location.select("#home")
                landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
                surfaceView.queueEvent { createView() }
                applyVisibility()
            }
        }

        /** The home location's landscape, chosen in the settings while hidden, is shown once visible. */
        private fun updateLandscape() {
            val id = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            if (id == landscapeId) return
            landscapeId = id
            surfaceView.queueEvent { if (view != null) loadLandscape(id) }
        }

        /** GL thread: loads the landscape [id] into the view's nest; a newer load cancels one still running. */
        private fun loadLandscape(id: String) {
            val nest = mainView.content.landscape.getView()
            loadTask?.cancel()
            val task = LandscapeTaskFactory.create(nest.context, id)
            loadTask = task
            task.onFinishCallback = Task.Callback {
                if (loadTask !== task) return@Callback
                loadTask = null
                if (task.isSuccess) nest.attachLandscape(task.landscape)
            }
            task.start()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            surfaceView.surfaceCreated(holder)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            surfaceView.surfaceChanged(holder, format, width, height)
            surfaceView.queueEvent { view?.setSize(width.toFloat(), height.toFloat()) }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            surfaceView.surfaceDestroyed(holder)
            super.onSurfaceDestroyed(holder)
        }

        /** Hidden: the GL thread pauses and the landscape stops; shown: both resume with the settings. */
        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) surfaceView.onResume() else surfaceView.onPause()
            applyVisibility()
        }

        private fun applyVisibility() {
            val controller = controller ?: return
            if (visible) updateLandscape()
            val animated = WallpaperSettings.isAnimationsEnabled
            val play = visible && animated
            controller.update(visible, animated)
            // the landscape lives on the GL thread
            surfaceView.queueEvent {
                // before the surface and atlases are there, the stage is not: the view made then plays as shown
                if (!glReady) return@queueEvent
                mainView.content.landscape.getView().setPlay(play)
                if (visible) view?.requestLayout()
            }
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xStep: Float, yStep: Float, xPixels: Int, yPixels: Int) {
            surfaceView.queueEvent { view?.setScrollOffset(xOffset) }
        }

        fun isVisibleNow(): Boolean = visible

        override fun onDestroy() {
            if (!isPreview && !destroyed) activeEngineCount--
            destroyed = true
            controller?.let {
                it.dispose()
                moment.dispose()
            }
            // the view and the landscape live on the GL thread, and go with its renderer
            surfaceView.queueEvent {
                view?.dispose()
                view = null
                mainView.dispose()
            }
            super.onDestroy()
        }
    }
}
