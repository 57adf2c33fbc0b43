/*
 * Names itself "WallpaperLandscapePanel" and sets isReleaseMode to true on construction whenever
 * DebugFlags.isDebug is false.
 */
package app.tablet

import app.clock2.LandscapePanel
import core.DebugFlags
import landscape.LandscapeView2

class WallpaperLandscapePanel(landscapeNest: LandscapeView2) : LandscapePanel(landscapeNest) {
    private val panelName = "WallpaperLandscapePanel"

    init {
        if (!DebugFlags.isDebug ) {
            isReleaseMode = true
        }
    }

    override fun getPanelName(): String {
        return panelName
    }

    companion object
}
