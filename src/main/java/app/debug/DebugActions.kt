package app.debug

import app.sky2.SkyLandscape
import id.VillageLandscape2
import landscape.LandscapeView
import services.AppServices
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The home window's scene: the stage services its UI draws with and the view of the landscape its
 * landscape host shows (the sky until a landscape's own view is handed in with [setLandscape]).
 */
class DebugActions(private val host: HostFragmentBase) : VillageLandscape2() {
    private var landscape: LandscapeView? = null

    fun setLandscape(value: LandscapeView?) {
        landscape = value
    }

    override fun getUiManager(): AppServices = AppServices.getInstance()

    override fun getLandscape(): LandscapeView {
        val id = host.getView().getContent().getLandscapeHost().getLandscape().id
        val current = landscape
        if (current != null && current.info?.id == id) return current
        return SkyLandscape().also {
            it.info = LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id)
            landscape = it
        }
    }
}
