/*
 * Declares a GL surface for the host fragment whose surface-created hook does nothing.
 */
package app.landscape

import app.debug.HostFragmentBase
import yo.lib.gl.AppGlSurface

class HomeLandscape(app: HostFragmentBase) : AppGlSurface(app.context) {
    override fun doGlSurfaceCreated() {
    }
}
