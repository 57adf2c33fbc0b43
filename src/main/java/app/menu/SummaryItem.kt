/*
 * A titled selectable item with an optional summary and a second enabled flag; toString appends
 * title and summary.
 */
package app.menu

open class SummaryItem(id: String, val title: String) : SelectableItem(id) {
    var summary: String? = null
    var enabled2 = true

    override fun toString(): String {
        return super.toString() + ", title=" + title + ", summary=" + summary
    }
}
