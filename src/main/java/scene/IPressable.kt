package scene

/**
 * A skin that shows a pressed look while its button is held down with the pointer over it.
 */
interface IPressable {
    fun setPressed(value: Boolean)
}
