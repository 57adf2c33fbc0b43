/*
 * Pairs a menu item id with the title shown for it.
 */
package app.features

class MenuItemModel(
    val itemId: Int,
    val title: String
)
