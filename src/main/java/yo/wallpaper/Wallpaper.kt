package yo.wallpaper

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.wallpaper.model.WallpaperMoment
import app.wallpaper.view.CompactWallpaperView
import app.wallpaper.view.DetailedWallpaperView
import app.wallpaper.view.VillageLandscape2
import app.wallpaper.view.WallpaperViewController
import ui.WallpaperSettings
import yo.lib.gl.AppGlSurface

/** The live wallpaper: each engine draws the landscape of the home location on a GL surface. */
class Wallpaper : WallpaperService() {
    override fun onCreateEngine(): Engine = WallpaperEngine()

    inner class WallpaperEngine : Engine() {
        @JvmField
        val moment = WallpaperMoment()

        @JvmField
        var surfaceView: AppGlSurface = Surface()

        private val mainView = VillageLandscape2(surfaceView)
        private val controller = WallpaperController(this)
        private var view: WallpaperViewController? = null
        private var visible = false

        fun getMainView(): VillageLandscape2 = mainView

        fun getView(): WallpaperViewController? = view

        /** Draws into the wallpaper's surface instead of a window of its own. */
        private inner class Surface : AppGlSurface(this@Wallpaper) {
            /** The engine's holder, once the engine is created (GLSurfaceView's own before). */
            var wallpaperHolder: SurfaceHolder? = null

            override fun getHolder(): SurfaceHolder = wallpaperHolder ?: super.getHolder()

            override fun doGlSurfaceCreated() {
                val v = if (WallpaperSettings.windowed.isEnabled) CompactWallpaperView(this@WallpaperEngine) else DetailedWallpaperView(this@WallpaperEngine)
                view = v
                mainView.getStage().addChild(v)
                v.create()
                v.setSize(mainView.getStage().getPixelWidth().toFloat(), mainView.getStage().getPixelHeight().toFloat())
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            (surfaceView as Surface).wallpaperHolder = surfaceHolder
            setTouchEventsEnabled(false)
            moment.location.select("#home")
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            surfaceView.surfaceCreated(holder)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            surfaceView.surfaceChanged(holder, format, width, height)
            view?.setSize(width.toFloat(), height.toFloat())
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            surfaceView.surfaceDestroyed(holder)
            super.onSurfaceDestroyed(holder)
        }

        /** Hidden: the GL thread pauses and the landscape stops; shown: both resume with the settings. */
        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) surfaceView.onResume() else surfaceView.onPause()
            val animated = WallpaperSettings.isAnimationsEnabled
            mainView.content.landscape.getView().setPlay(visible && animated)
            controller.update(visible, animated)
            if (visible) view?.requestLayout()
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xStep: Float, yStep: Float, xPixels: Int, yPixels: Int) {
            view?.setScrollOffset(xOffset)
        }

        fun isVisibleNow(): Boolean = visible

        override fun onDestroy() {
            controller.dispose()
            view?.dispose()
            view = null
            mainView.dispose()
            moment.dispose()
            super.onDestroy()
        }
    }
}
