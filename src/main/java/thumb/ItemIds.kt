package thumb

import yo.app.R

/** View ids of the landscape dialogs, by the names their callers use. */
object ItemIds {
    @JvmField
    val okButton = R.id.ok_button
}
