package options

import core.ContextHolder
import java.io.File
import yo.lib.mp.model.options.Options

/** The options of the Android app, kept as options.json in the app's files. */
class OptionsImpl : Options() {
    init {
        file = File(ContextHolder.getContext().filesDir, "options.json")
    }
}
