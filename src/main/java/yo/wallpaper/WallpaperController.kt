package yo.wallpaper

import app.wallpaper.model.WallpaperMoment
import yo.lib.gl.AppGlSurface

/** Redraws the engine's surface on moment changes while the landscape does not animate (BackgroundUpdater). */
class WallpaperController(engine: Wallpaper.WallpaperEngine) {
    @JvmField
    val glSurfaceView: AppGlSurface = engine.surfaceView

    @JvmField
    val model: WallpaperMoment = engine.moment

    private val backgroundUpdater = BackgroundUpdater(this)

    fun getRainNotificationController(): WallpaperController = this

    /** Visible and not animating: each moment change redraws the still picture. */
    fun update(visible: Boolean, animated: Boolean) {
        backgroundUpdater.setMomentListening(visible && !animated)
    }

    fun dispose() {
        backgroundUpdater.stop()
    }
}
