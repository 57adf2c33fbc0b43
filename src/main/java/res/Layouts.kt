package res

import yo.app.R

/** Layouts named by role. */
object Layouts {
    /** A dialog body holding just the "show again" checkbox (alert_checkbox). */
    @JvmField
    val alertCheckbox = R.layout.alert_checkbox_layout
}
