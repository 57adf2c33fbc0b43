// Stand-in for the ad SDK's native ad placement in the location search list (an ad `Scene` in the
// program's imports), which can't be had here: there is no ad network, so it never fills.
package ads

/**
 * An ad placement, named and set to a mode, asking for personalised ads or not; close frees it.
 */
class SearchAdPlacement(private val personalizedAds: Boolean) {
    private var name = ""
    private var mode = 0
    private var closed = false

    fun setName(name: String) {
        this.name = name
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun close() {
        closed = true
    }
}
