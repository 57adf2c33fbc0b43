/*
 * Landscape view for a sky-only scene: init installs SkyHorizonFit as its model and, in context
 * mode 4, a three-color gradient. loadLandscape builds an info and a manifest named Sky in memory
 * and loads them.
 */
package app.sky2

import app.thunder.ColorTransformHelper
import landscape.GradientColors
import landscape.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class SkyLandscape() : LandscapeView() {


    override fun doInit() {
        if (context.mode == 4) {
            landscapeViews.setGradient(GradientColors(-13604416, -11235634, -7816993))
        }
        this.setModel(SkyHorizonFit(this))
    }

    fun loadLandscape(context: ColorTransformHelper) {
        val info = LandscapeInfo("com.yowindow.sky")
        val manifest = LandscapeManifest()
        manifest.name = "Sky"

        info.manifest = manifest

        // The view's name comes from the toString override, so it is always SkyLandscape.
        this.name = toString()
        this.load(context, info)
        this.info = info
    }

    override fun toString(): String {
        return "SkyLandscape"
    }

    companion object
}
