/*
 * Resolves a landscape id for dynamic links by delegating to the share controller's loader, which
 * may return null.
 */
package yo.host

import yo.lib.mp.model.landscape.LandscapeInfo
import app.main.ShareController
import app.support.DynamicLinks

class LandscapeLoader internal constructor() : DynamicLinks() {
  override fun loadLandscape(landscapeId: String): LandscapeInfo? {
    return ShareController.loader.load(landscapeId)
  }
}
