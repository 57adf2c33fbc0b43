package ui

/**
 * A one-off announcement dialog: its texts and image, a "don't show again" box, and when it was
 * shown. Subclasses build and show the actual dialog.
 */
abstract class BaseDialog {
    var title: String? = null
    var caption: String? = null
    var description: String? = null
    var summary: String? = null
    var buttonText: String? = null
    var skipText: String? = null
    var imageName: String? = null
    var imageFileName: String? = null
    var imageBaseUrl: String? = null
    var isSkipVisible = false
    var isSkipCheckedByDefault = false
    var cancelCallback: (() -> Unit)? = null
    private var skipped = false
    val isSkipped: Boolean
        get() = skipped
    var wasShown = false
        private set
    var shownTime = 0L
        private set

    fun setSkipped(value: Boolean) {
        skipped = value
    }

    fun markShown() {
        wasShown = true
    }

    fun saveShownTime(time: Long) {
        shownTime = time
    }

    /** How many times the dialog was dismissed without skipping. */
    var dismissCount = 0
        private set

    fun recordDismissal() {
        dismissCount++
    }

    abstract fun show()

    abstract fun hide()
}
