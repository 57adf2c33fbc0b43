package ui

/**
 * One row of a category pick list: its position in the list and its id, which is also the text
 * shown (e.g. the location name or "Everywhere I go").
 */
class CategoryItem(val index: Int, val id: String)
