// Stands in for the ad consent SDK (User Messaging Platform), which can't be had here: there is no
// consent form to show, so no ad consent is ever given.
package consent

class ConsentHelper {
    var isInitialized = false
        private set

    val canRequestAds: Boolean
        get() = false

    fun init() {
        isInitialized = true
    }
}
