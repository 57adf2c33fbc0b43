package suggestion

/**
 * Gives a search list its items, read again each time the list asks, so a list that changes in
 * place shows its current items.
 */
interface ItemsSource {
    fun getItems(): List<*>
}
