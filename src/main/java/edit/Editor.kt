package edit

import app.thunder.ColorTransformHelper
import landscape.LandscapeView
import landscape.LandscapeView3
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * The landscape a nest shows while no real one is set: an empty scene with a blank manifest,
 * bound to the nest's context, whose view can be panned and zoomed like any landscape's. It
 * lives as long as its nest.
 */
class Editor : LandscapeView() {
    /** Loads the editor into [context] with a blank info of its own. */
    fun bindContext(context: ColorTransformHelper) {
        val info = LandscapeInfo(ID)
        info.manifest = LandscapeManifest()
        load(context, info)
    }

    override fun doInit() {
        setModel(LandscapeView3(this))
    }

    companion object {
        const val ID = "editor"
    }
}
