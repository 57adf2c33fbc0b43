package dialog

/**
 * A button of a dialog: its [text], and the [action] run when it is pressed.
 */
open class DialogButton(val text: String, private val action: () -> Unit) {
    fun click() {
        action()
    }
}
