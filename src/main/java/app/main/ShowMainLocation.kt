/*
 * Pushes the organizer's main location info into the main fragment, skipped once disposed; null
 * info throws IllegalStateException.
 */
package app.main

internal class ShowMainLocation(private val mainFragment: MainFragment) : () -> Unit {

    override fun invoke() {
        showMainLocation()
    }

    fun showMainLocation() {
        if (mainFragment.isDisposed()) return
        mainFragment.setMainLocationInfo(
            checkNotNull(mainFragment.win.landscapeManager.organizer.mainInfo)
        )
    }
}
