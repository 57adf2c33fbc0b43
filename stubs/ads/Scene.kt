// Stand-in for the ad SDK's interstitial ad (named Scene by the program's imports), which can't be
// had here: there is no ad network, so an interstitial is never loaded.
package ads

import androidx.lifecycle.Lifecycle

/**
 * A full-screen ad: loaded or not, and told of its host's life cycle.
 */
class Scene {
    private var destroyed = false

    /** Never loaded: no ad network answers. */
    fun getLoaded(): Boolean = false

    fun onLifecycleEvent(event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) destroyed = true
    }

    fun isDestroyed(): Boolean = destroyed
}
