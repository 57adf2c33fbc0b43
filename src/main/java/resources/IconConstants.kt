package resources

import yo.app.R

/** Icons the window's dialogs show. */
object IconConstants {
    /** Shown while a dialog's image loads. */
    @JvmField
    var placeholder: Int = R.drawable.ic_yowindow
}
