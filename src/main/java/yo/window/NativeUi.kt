package yo.window

import yo.lib.mp.model.ui.LandscapeOrganizerResult

/** The host platform's own screens that the window opens. */
interface NativeUi {
    enum class PhotoSource { CAMERA, GALLERY }

    /** Opens the landscape organizer at [landscapeId]; [callback] gets its result when it closes. */
    fun openLandscapeOrganizer(landscapeId: String?, dateTime: Map<*, *>?, callback: (LandscapeOrganizerResult) -> Unit)

    /** Lets the user take or pick a photo from [source]; [callback] gets it once picked. */
    fun pickPhoto(source: PhotoSource, callback: (PhotoPicker.Source) -> Unit)
}
