/*
 * Navigates the main fragment to a landscape id unless the fragment is disposed or the id already
 * is the main resolved one.
 */
package app.main

internal class SelectLandscapeIfChanged(val mainFragment: MainFragment, private val landscapeId: String) : () -> Unit {
    override fun invoke() {
        selectIfChanged()
    }

    fun selectIfChanged() {
        if (mainFragment.isDisposed()) return
        if (landscapeId == mainFragment.win.landscapeManager.organizer.mainResolvedId) return
        mainFragment.backStackController.navigateTo(landscapeId)
    }
}
