package landscape

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Clears a discarded user transform from the main landscape info (every orientation) and from
 * the view, then tells the info's listeners.
 */
class ClearUserTransform(private val info: LandscapeInfo, private val view: LandscapeView) : Runnable {
    override fun run() {
        view.transform = null
        info.getOrientationInfo(1).transform = null
        info.getOrientationInfo(2).transform = null
        info.invalidateAll()
        info.apply()
    }
}
