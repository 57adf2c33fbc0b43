package rows

/** One row of a choice list: its id, title, optional description/subtitle and whether it is selected. */
class ListRow(val id: String, var title: String) {
    var description: CharSequence? = null
    var subtitle: CharSequence? = null
    var selected = false
}
