package layout

/**
 * A left-to-right row (see ContainerLayout) whose children are aligned vertically by
 * setVerticalAlign: 0 top, 1 middle, 2 bottom.
 */
class HorizontalLayout : ContainerLayout() {
    fun setVerticalAlign(value: Int) {
        setAlign(value)
    }
}
