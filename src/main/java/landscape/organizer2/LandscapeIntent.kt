/*
 * Copies the organizer result's seven fields into an Intent's extras under fixed keys. Whoever
 * reads the result must use these same key strings.
 */
package landscape.organizer2

import android.content.Intent
import yo.lib.mp.model.ui.LandscapeOrganizerResult

fun LandscapeOrganizerResult.putResultExtras(intent: Intent) {
    intent.putExtra("selectedLandscapeId", selectedLandscapeId)
    intent.putExtra("extra_landscape_modified", isLandscapeModified)
    intent.putExtra("extra_landscape_name", landscapeName)
    intent.putExtra("extra_landscape_unlocked", isLandscapeUnlocked)
    intent.putExtra("extra_gallery_and_camera_buttons_discovery", isGalleryAndCameraButtonsDiscovery)
    intent.putExtra("extra_select_to_geo_location", selectToGeoLocation)
    intent.putExtra("extra_surprise_id", surpriseId)
}
