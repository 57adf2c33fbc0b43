/*
 * Adds a selected flag to observable items; setting it dispatches no event.
 */
package app.menu

abstract class SelectableItem(id: String) : ObservableItem(id) {
    var selected = false
}
