package viewmodel

/** A window a view model asks its screen to open (by id), with the arguments for it. */
class WindowTransitionState(val windowId: Int, val args: Map<String, Any?>? = null)
