// Stands in for the ad SDK's initialisation (Mobile Ads), which can't be had here: there is no ad
// network, so initialising only records that it was asked for.
package ads

object AdsSdk {
    @JvmStatic
    var isInitialized = false
        private set

    @JvmStatic
    fun initialize() {
        isInitialized = true
    }
}
