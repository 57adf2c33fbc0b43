package yo.lib.mp.model.landscape

/**
 * One view of a landscape: the landscape's info and the manifest of the view.
 */
class LandscapeViewInfo(val landscapeInfo: LandscapeInfo, val manifest: LandscapeViewManifest) {
    /** The view's id; null for the default view. Its files are named "<id>_photo.jpg" etc. */
    val id: String?
        get() = manifest.id

    /** The landscape's manifest, which holds this view's, is loaded. */
    val hasManifest: Boolean
        get() = landscapeInfo.hasManifest

    /** Whether this is the landscape's own night photo (shown untinted: it is dark already). */
    fun isNight(): Boolean = id == ID_NIGHT

    companion object {
        /** The id of a landscape's night view (its own photo for the night). */
        const val ID_NIGHT = "night"
    }
}
