package client

import app.debug.HostFragmentBase
import o8.AndroidGlView
import yo.lib.gl.AppGlSurface

/**
 * The home window's main model for the client [clientItem] ("app" for the app's own main screen),
 * drawn on the window's GL surface.
 */
class ClientModel(val host: HostFragmentBase, surface: AppGlSurface, val clientItem: String) : AndroidGlView(surface) {
    init {
        if (clientItem == "app") setMode(MODE_APP)
    }
}
