package catalog

/** A category of landscapes as a list shows it: its id, title and landscapes. */
class CategoryItem(val id: String, val title: String) {
    var items: MutableList<LandscapeItem> = mutableListOf()

    /** Whether the user may add a landscape to the category, and find (restore) one. */
    var canAdd = false
    var canFind = false

    val landscapes: List<LandscapeItem>
        get() = items
}
