// Stand-in for the ad SDK's native ad, which can't be had here: no ad network gives one.
package ads

/**
 * A native (in-layout) ad; destroy frees it.
 */
class NativeAd {
    var isDestroyed = false
        private set

    fun destroy() {
        isDestroyed = true
    }
}
