package hint

import rs.lib.mp.event.Signal
import yo.lib.mp.model.options.GeneralOptions

/** Tracks which usage hints the user no longer needs; the menu hint goes once the menu was opened. */
class HintController {
    val onChange = Signal<String>()

    fun isMenuHintNeeded(): Boolean = !GeneralOptions.wasFeatureSeen(MENU)

    fun onMenuOpen() {
        if (!isMenuHintNeeded()) return
        GeneralOptions.markFeatureSeen(MENU)
        onChange.dispatch(MENU)
    }

    companion object {
        const val MENU = "overflow_menu"

        @JvmStatic
        val instance = HintController()
    }
}
