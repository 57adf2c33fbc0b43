// Stand-in for the ad SDK's ad listener (named VillageLandscape2 by the program's imports), which
// can't be had here. No ad network exists, so nothing ever calls these methods: no ads load.
package ads

/**
 * Callbacks of one ad unit: loaded, failed to load, shown (impression), clicked, closed.
 */
abstract class VillageLandscape2 {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
    open fun onAdClosed() {}
}
