package yo.lib.mp.model.ui

/**
 * What the landscape organizer hands back to the screen that opened it: the landscape picked, and
 * what the user did there (modified, unlocked, discovered the gallery and camera buttons, asked to
 * bind the landscape to the geo location, opened a surprise).
 */
class LandscapeOrganizerResult {
    var selectedLandscapeId: String? = null
    var isLandscapeModified = false
    var landscapeName: String? = null
    var isLandscapeUnlocked = false
    var isGalleryAndCameraButtonsDiscovery = false
    var selectToGeoLocation = false
    var surpriseId: String? = null
    /** What the organizer closed with: 14 surprise, 15 new photo from the camera, 16 from the gallery. */
    var resultCode = 0
    var isLandscapeCreated = false
    var isInvalidated = false
}
