/*
 * Offers an in-app update at most once per remote release version. needsUpdate requires a locally
 * available update, the remote new-release flag and a release version code different from the last
 * one offered. launch starts the update through the fragment's app updater and records the offered
 * version in its callback.
 */
package app.guide

import guide.Guide
import core.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class FlexibleAppUpdateGuide(host: AndroidGuideController) : Guide(host) {
    companion object {
        fun needsUpdate(): Boolean {
            val needsUpdate = YoModel.isAppUpdateAvailable()
            if (!needsUpdate) return false
            val remoteConfig = YoModel.remoteConfig
            Logger.info("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=${remoteConfig.isNewReleaseAvailable}, release_version_code=${remoteConfig.getReleaseVersionCode()}")
            if (!remoteConfig.isNewReleaseAvailable) return false
            val remoteVersionCode = remoteConfig.getReleaseVersionCode()
            val lastOfferVersionCode = GeneralOptions.appUpdate.lastOfferVersionCode
            Logger.info("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=$lastOfferVersionCode")
            // For example, last offered 1400 with remote 1400 gives false; a remote 1401 gives
            // true.
            if (lastOfferVersionCode == remoteVersionCode) return false
            return true
        }
    }

    override fun launch() {
        val main = (controller as AndroidGuideController).getMainFragment()
        // The controller checks getAppUpdater before starting this guide; a null here throws.
        val waiter = checkNotNull(main.getAppUpdater())
        // The callback records the version whatever the error, so a failed or declined update is
        // not offered again for the same release. It finishes the guide only if the guide was not
        // cancelled.
        waiter.startUpdate(0) { error ->
            Logger.info("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=$error, myIsCancelled=$isCancelled")
            val remoteConfig = YoModel.remoteConfig
            GeneralOptions.appUpdate.lastOfferVersionCode = remoteConfig.getReleaseVersionCode()
            if (!isCancelled) {
                finish()
            }
        }
    }
}
