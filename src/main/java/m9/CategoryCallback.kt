package m9

/** The actions of a landscape category's action row. */
interface CategoryCallback {
    fun onFind()
    fun onAdd()
}
