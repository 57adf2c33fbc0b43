package app.main

/** Shows the overflow menu of the main screen. */
class OverflowMenuPresenter(private val controller: OverflowMenuController) {
    fun show() = controller.open()
}
