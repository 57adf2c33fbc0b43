/*
 * Handles the check of a trial landscape's state by showing one of three dialogs and acting on the
 * user's choice. checkTrialState reads the landscape's info and picks one. The select dialog comes
 * up when trialDaysCounter is zero, the unlocked dialog for a rewarded trial, and otherwise the
 * trial-over dialog. The select dialog either earns a reward, which restamps the trial start and
 * leads to the unlocked dialog, or opens the landscape organizer; every dismissal of it runs
 * replaceTrialLandscape. The trial-over and unlocked dialogs end the task through finish unless it
 * is already disposed.
 */
package app.guide

import android.app.AlertDialog
import android.content.DialogInterface
import app.debug.HostFragmentBase
import app.dialogs.PaidFeatureDialog
import app.main.MainFragment
import config.AppConfig
import analytics.Crashlytics
import reward.RewardTracker
import rs.lib.mp.event.SignalListener as EventListener
import guides.LandscapeAction
import gd.GuideController as ConfigurationChangeEvent
import core.Clock
import core.Logger
import yo.host.HostApp
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeTrialTask(
    host: ConfigurationChangeEvent,
    private val landscapeId: String,
) : LandscapeAction(host) {
    var finished = false

    /**
     * Order matters: the zero counter is tested before the rewarded flag, so an ended trial goes
     * to the select dialog even when it was rewarded.
     */
    override fun checkTrialState() {
        // The id must be present in the collection; the non-null cast throws otherwise.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo

        if (info.trialDaysCounter == 0) {
            showSelectLandscapeDialog()
            return
        }

        if (info.isRewardedTrial()) {
            showUnlockedDialog()
            return
        }

        showTrialOverDialog()
    }

    private fun replaceTrialLandscape() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo

        // A zero counter clears the trial start and the rewarded flag before the landscape is
        // swapped out.
        if (info.trialDaysCounter == 0) {
            info.trialTimestamp = 0L
            info.setRewardedTrial(false)
        }

        val manager = HostApp.getInstance().model.locationManager
        val mainInfo = checkNotNull(window.model.location.mainInfo)
        val info2 = mainInfo.resolveCityInfo()
        // Only a location that uses this landscape is switched to the village landscape. The city
        // info is applied first, then the main info with the delta's all flag set.
        if (info2.landscapeId == landscapeId) {
            info2.landscapeId = "com.yowindow.village"
            info2.apply()
            mainInfo.requestDelta().all = true
            mainInfo.apply()
        }
        val gli = manager.geoLocationInfo
        // The geo-location landscape is checked and replaced the same way, apart from the main
        // location.
        if (gli.landscape == landscapeId) {
            gli.landscape = "com.yowindow.village"
            gli.apply()
        }

        // The manager is applied once, after both possible changes.
        manager.apply()
    }


    private fun showSelectLandscapeDialog() {
        val mainFragment = (window as HostFragmentBase).fragment as MainFragment
        val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId))
        val dialog = PaidFeatureDialog(mainFragment, AppConfig.localize("Landscape trial period is over"), null, 1)
        dialog.setRewardEnabled(true)
        dialog.setButtonText(AppConfig.localize("Unlock landscape"))
        dialog.startRewardVideo()
        dialog.setRewardText(AppConfig.rewardText(3))
        dialog.setOnPurchaseResult { result ->
            if (result.code == 6 || result.code == 2 || result.code == 5) {
                replaceTrialLandscape()
            } else {
                RewardTracker.onRewardEarned(info, result.rewardType)
                info.trialTimestamp = Clock.now()
                info.apply()
                showUnlockedDialog()
            }
        }
        dialog.setCancelable2(false)
        dialog.setFeatureEnabled(false)
        dialog.setShowNotNow(true)
        dialog.setNotNowText(AppConfig.localize("Select a landscape"))
        // The dialog is only hidden while the organizer is open, so choosing nothing shows it
        // again. A selection dismisses it, which triggers replaceTrialLandscape through the
        // dismiss callback.
        dialog.setCancelAction {
            dialog.dialog.hide()
            Logger.log("notifyTrialIsOver(), before native-window open")
            mainFragment.onBeforeNativeWindowOpen2()
            mainFragment.win.openLandscapeOrganizer { controller ->
                if (controller.selectedLandscapeId == null) {
                    dialog.dialog.show()
                } else {
                    // The same reset as in replaceTrialLandscape, done here before the dismissal
                    // runs it.
                    if (info.trialDaysCounter == 0) {
                        info.trialTimestamp = 0L
                        info.setRewardedTrial(false)
                    }

                    dialog.dialog.dismiss()
                }
                // Runs on both branches, pairing the onBeforeNativeWindowOpen2 call above.
                mainFragment.onAfterNativePopupClosed2()
            }
        }

        dialog.setOnDismissCallback {
            replaceTrialLandscape()
        }
        dialog.showDialog {}
    }

    private fun showTrialOverDialog() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        // The fallbacks "?" and -1 remain when the manifest isn't loaded. The dialog is still
        // shown, and the missing manifest is only reported to Crashlytics.
        var landscapeName: String = "?"
        var icon = -1
        if (info.hasManifest) {
            landscapeName = AppConfig.localize(checkNotNull(info.getManifest().name))
            icon = info.getManifest().drawableId
        } else {
            Crashlytics.logException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
        }
        val description = AppConfig.localizeFormat("\"{0}\" landscape is a part of Full Version.", landscapeName) + " " + AppConfig.localize("However, you can try it now.")
        val mainFragment = (host.window as HostFragmentBase).fragment as MainFragment
        val dialog = PaidFeatureDialog(mainFragment, landscapeName, description, 1)
        dialog.setButtonText(AppConfig.localize("Unlock landscape"))
        dialog.setDescriptionOverride(AppConfig.localize("All the landscapes available in Full Version of YoWindow"))
        dialog.setShowNotNow(false)
        dialog.setIconResId(icon)
        dialog.setTrialDaysLeft(info.trialDaysCounter)
        dialog.showDialog {}
        // Any rewardState event ends the task; the disposed check keeps a late event from
        // finishing a task that is already disposed.
        dialog.rewardState.add(object : EventListener {
            override fun onEvent(event: Any?) {
                if (disposed) return
                finish()
            }
        })
    }

    private fun showUnlockedDialog() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        var landscapeName = "?"
        if (info.hasManifest) {
            landscapeName = AppConfig.localize(checkNotNull(info.getManifest().name))
        } else {
            Crashlytics.logException(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
        }

        val builder = AlertDialog.Builder((window as HostFragmentBase).context)

        builder.setTitle(AppConfig.localizeFormat("Landscape \"{0}\" unlocked.", landscapeName))
        builder.setMessage(AppConfig.unlockedMessage(3))
        val dialog = builder.create()
        // Dismissing the alert in any way ends the task through onUnlockedDismissed.
        dialog.setOnDismissListener { di -> onUnlockedDismissed(this, di) }
        dialog.show()
    }

    /**
     * Takes the task explicitly and skips finish when it is already disposed.
     */
    private fun onUnlockedDismissed(p: LandscapeTrialTask, di: DialogInterface) {
        if (p.disposed) return
        p.finish()
    }

}
