package uievent

/** Asks the screen to explain why a permission is needed; [show] false hides the explanation. */
class UnlockEvent(val show: Boolean)
