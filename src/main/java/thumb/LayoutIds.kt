package thumb

import yo.app.R

/** Layouts of the landscape organizer's views. */
object LayoutIds {
    @JvmField
    val categoryActions = R.layout.category_actions_view

    /** SingleChoiceDialog's view with an OK button. */
    @JvmField
    val choiceDialog = R.layout.choice_dialog
}
