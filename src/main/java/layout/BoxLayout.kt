package layout

/** A column of children with the same padding on every side. */
class BoxLayout : ColumnLayout() {
    @JvmName("assignPadding")
    fun setPadding(value: Float) {
        padding = value
    }
}
