/*
 * Mutable display state for the season picker row.
 */
package app.melvabex

class SeasonPickerState {
    var enabled: Boolean = false
    var hasSeason: Boolean = false
    var seasonName: String = ""
}
