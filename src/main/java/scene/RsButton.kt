package scene

/**
 * The app's standard button: a Button2 styled by its skin name ("round-button", "tv-button", ...)
 * once init() is called. It shows the down skin while pressed (when pressable) or focused, and a
 * select key on the focused button fires onClick.
 */
open class RsButton : Button2() {
    /** Applies label, skin and size changes at once. */
    fun update() {
        invalidateAll()
        validate()
    }
}
