/*
 * Packs a landscape selection into a LandscapeParams bundle under fixed string keys, storing the
 * item as its JSON form.
 */
package app.landscape.transfer

import catalog.LandscapeItem
import core.LandscapeParams

object LandscapeBundleFactory {
    /**
     * Every key except commentHex is always written, and commentHex only when non-null, so readers
     * must treat it as optional.
     */
    fun createBundle(locationId: String, isGeoLocation: Boolean, landscapeItem: LandscapeItem, scrollToComments: Boolean = false, bindingType: Int = 1, commentHex: String? = null): LandscapeParams {
        val bundle = LandscapeParams()
        bundle.putString("locationId", locationId)
        bundle.putBoolean("isGeoLocation", isGeoLocation)
        bundle.putInt("bindingType", bindingType)
        bundle.putString("item", landscapeItem.toJson())
        if (commentHex != null) {
            bundle.putString("commentHex", commentHex)
        }
        bundle.putBoolean("scrollToComments", scrollToComments)
        return bundle
    }
}
