/*
 * Mutable state of the use-current-location row, which starts hidden and unchecked with
 * placeholder text.
 */
package app.melvabex

class GeoLocationRowState {
    var visible: Boolean = false
    var checked: Boolean = false
    var text: String = "?"

    /**
     * Text is left out of the string form.
     */
    override fun toString(): String = "visible=$visible, checked=$checked"

    companion object {
        fun createDefault(): GeoLocationRowState = GeoLocationRowState().apply { visible = false }
    }
}
