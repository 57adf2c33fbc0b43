package app.landscape.organizer

/** A card of the landscape organizer: what it shows of its landscape. */
class LandscapeCardItem(val landscape: Landscape) {
    class Landscape(val id: String) {
        var title: String? = null
        val hasTitle: Boolean
            get() = !title.isNullOrEmpty()

        /** How many times it was downloaded; null when not shown. */
        var downloadCount: Int? = null
        var isTrial = false
        var isSelected = false
        var isLocked = false
        var hasNight = false
    }
}
