package main

/**
 * The main view's menu: show() asks the host to open it.
 */
class MenuController(private val model: MainModel) {
    fun show() = model.getNavigator().openMenu()
}
