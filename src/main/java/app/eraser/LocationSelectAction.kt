/*
 * Selects a fixed location for the fragment and initialises the moment once selection calls back.
 * The fragment is checked for destruction both before selecting and inside the callback.
 */
package app.eraser

import core.Callback

internal class LocationSelectAction(private val fragment: PreviewFragment) : () -> Unit {

    override fun invoke() {
        if (fragment.isDestroyed) {
            return
        }
        val location = fragment.location
        location.select("2640729", object : Callback {
            override fun run() {
                if (fragment.isDestroyed) return
                fragment.runMomentInit()
            }
        })
    }

}
