/*
 * Host bridge tied to the main fragment: init subscribes to the fragment's refresh signal and
 * re-dispatches each refresh as its own onChange. Display mode, permission requests and landscape
 * view setup are routed to fragment methods, each casting fragment back to MainFragment. dispose
 * unsubscribes the listener, disposes any rewarded video owner and then the base.
 */
package app.main

import android.view.View
import app.debug.HostFragmentBase
import app.permission.PermissionResultListener
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.ad.RewardedVideoOwner

abstract class RewardedVideoController(
    fragment: MainFragment,
    androidView: View
) : HostFragmentBase(fragment.requireActivity(), androidView, "app") {
    private var rewardedVideoOwner: RewardedVideoOwner? = null

    private val refreshListener: EventListener<Any?> = RewardedVideoRefreshListener()

    init {
        // This must precede the subscription and every override, since they read fragment back as
        // MainFragment.
        setFragment(fragment)
        fragment.refreshSignal.subscribe(refreshListener)
    }

    override fun dispose() {
        val mainFragment = this.fragment as MainFragment
        mainFragment.refreshSignal.unsubscribe(refreshListener)
        if (rewardedVideoOwner != null) rewardedVideoOwner!!.dispose()
        // Clearing the owner means a second dispose will not dispose it again.
        rewardedVideoOwner = null
        super.dispose()
    }

    /**
     * The mode value is passed straight through as the subscription opening argument.
     */
    override fun setDisplayMode(mode: Int) {
        val mainFragment = fragment as MainFragment
        mainFragment.openSubscriptionFromCode(mode)
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionResultListener) {
        val mainFragment = fragment as MainFragment
        mainFragment.requestPermissions(permissions, callback)
    }

    /**
     * Instead of setting up a landscape view, this opens location search, but not after dispose.
     */
    protected override fun initLandscapeView() {
        if (isDisposed()) return
        val mainFragment = fragment as MainFragment
        mainFragment.openLocationSearch()
    }

    private inner class RewardedVideoRefreshListener : EventListener<Any?> {

        override fun onEvent(event: Any?) {
            onChange.dispatch()
        }
    }
}
