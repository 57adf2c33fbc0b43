// Stand-in for the ad SDK's native ad loader, which can't be had here: with no ad network it
// never gets an ad, so a load always fails.
package ads

/**
 * Loads native ads of one unit and tells the listener how the load went.
 */
class AdLoader(val unitId: String, private val listener: VillageLandscape2) {
    var isLoading = false
        private set

    /** No ad network answers: the load fails with "no fill" (code 3). */
    fun loadAd() {
        listener.onAdFailedToLoad(NO_FILL, "no ad network")
    }

    companion object {
        const val NO_FILL = 3
    }
}
