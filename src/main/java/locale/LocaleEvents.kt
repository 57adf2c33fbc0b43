package locale

import rs.lib.mp.event.Signal

/**
 * Tells when the program's locale changes.
 */
object LocaleEvents {
    @JvmField
    val onChange = Signal<Any?>()

    @JvmStatic
    fun dispatchChange() = onChange.dispatch(null)
}
