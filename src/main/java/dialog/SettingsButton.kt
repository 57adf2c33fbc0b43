package dialog

/** A dialog button that only closes the dialog, labelled [text] (e.g. "OK"). */
class SettingsButton(text: String) : DialogButton(text, {})
