package prefs

/** App-wide preferences set by the host at start. */
object Preferences {
    /** Touch-driven debug UI (gestures that open debug screens) is on. */
    @JvmStatic
    var isTouchUiEnabled = false
        private set

    @JvmStatic
    fun setIsTouchUiEnabled(value: Boolean) {
        isTouchUiEnabled = value
    }
}
