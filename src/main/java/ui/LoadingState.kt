package ui

/**
 * What a screen's progress view shows: whether it is visible, its text and whether the user may
 * cancel the work behind it.
 */
class LoadingState(val visible: Boolean, val text: String? = null, val cancelable: Boolean = false) {
    companion object {
        /** A progress view with no text that can't be cancelled. */
        @JvmField
        val PROGRESS = LoadingState(true)

        @JvmField
        val HIDDEN = LoadingState(false)
    }
}
