package ui

/**
 * The state of a category pick list as a screen shows it: whether it is visible, whether it
 * stays open after a pick (keepOpen) or closes at once, the highlighted row and the rows.
 */
class UnlockEvent(var visible: Boolean = false) {
    var keepOpen: Boolean = false
    var selectedIndex: Int = 0
    var items: Array<CategoryItem> = emptyArray()
}
