package ea

import reply.ReplyParams

/** What the landscape organizer is opened with (read from its arguments by LandscapeOrganizerController). */
class LandscapeBrowseArgs {
    var scrollToLandscape: String? = null
    var scrollToMiddle = false
    var locationId: String? = null
    var resolvedLocationId: String? = null
    var selectedLandscapeId: String? = null
    var openEnabled = true
    var openCameraEnabled = true
    var galleryAndCameraButtonsDiscovery = false
    var landscapeSelectionMode = false
    var useGeoLocation = false
    var isNewGeoLocation = false
    var replyParams: ReplyParams? = null
}
