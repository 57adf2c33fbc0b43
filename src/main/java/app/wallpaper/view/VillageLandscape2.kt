package app.wallpaper.view

import app.wallpaper.model.WallpaperMoment
import landscape.LandscapeView2
import main.LocationModel
import o8.AndroidGlView
import yo.lib.gl.AppGlSurface

/** The wallpaper's main view: the window model on the wallpaper's GL surface, with its landscape view. */
class VillageLandscape2(surface: AppGlSurface) : AndroidGlView(surface) {
    /** The wallpaper's location and moment (set once the host has loaded, before the landscape is made): its landscape is drawn for them. */
    lateinit var moment: WallpaperMoment

    override fun createLocationModel() = LocationModel(this, moment.location, moment.momentModel)

    @JvmField
    val content = Content()

    inner class Content {
        @JvmField
        val landscape = Landscape()
    }

    inner class Landscape {
        private val landscapeView by lazy { LandscapeView2(getLandscape().getContext()).also { it.activate(true) } }

        fun getView(): LandscapeView2 = landscapeView
    }
}
