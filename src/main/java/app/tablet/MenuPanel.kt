package app.tablet

/**
 * The panel of menu buttons the phone screen shows in its compact view state while the moment is
 * not live; its buttons sit in a row.
 */
class MenuPanel : StackBox(false, 0f)
