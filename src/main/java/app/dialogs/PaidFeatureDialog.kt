/*
 * Shows an upsell dialog for one paid feature, offering purchase, an optional trial and an
 * optional rewarded video. Callers set options through the setters, may call startRewardVideo, and
 * then call showDialog, which reads every option once to inflate and fill the layout, so later
 * setter calls do not change a dialog already shown. A finished video flows through
 * FinishEventListener into handleResult, which may open the feature, reports the result and
 * dismisses the dialog. Any dismissal releases the video model and clears the reward state
 * listener, while only a cancel runs the dismiss callback.
 */
package app.dialogs

import app.ads.PurchaseResult
import ad.RewardedVideoWithFallbackViewModel
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import util.LanguageUtils
import icons.IconConstants
import app.values.RewardState
import config.AppConfig
import purchase.PurchaseLauncher
import rs.lib.mp.event.SignalListener as EventListener
import android.app.Dialog
import video.RewardedVideoViewModel
import color.ColorUtils
import yo.app.R
import device.DeviceProfile

class PaidFeatureDialog(
    private val fragment: Fragment,
    private val title: String?,
    private val summary: String?,
    private val featureId: Int
) {
    /**
     * Assigned in showDialog; reading it earlier, including through the default cancelAction,
     * throws because it is lateinit.
     */
    lateinit var dialog: Dialog
    /**
     * Set only by showDialog, yet handleResult and the try buttons call it, so a video result
     * arriving before showDialog would throw.
     */
    private lateinit var openFeatureCallback: () -> Unit
    private var buttonText = AppConfig.localize("Get Full Version")
    private var notNowText: String? = null
    private var onPurchaseResult: ((PurchaseResult) -> Unit)? = null
    private var rewardedVideoModel: RewardedVideoViewModel? = null
    private var cancelAction: () -> Unit =  { dialog.cancel() }
    private var descriptionOverride: String? = null
    private var rewardText: String? = null
    private var onDismissCallback: Runnable? = null
    val rewardState = RewardState()
    private val onDismissListener = DialogInterface.OnDismissListener { onDialogDismissed(it) }
    /**
     * Runs onDismissCallback only on a cancel (back press, touch outside or the default Not now
     * action), not when handleResult or a try button calls dismiss.
     */
    private val onCancelListener = DialogInterface.OnCancelListener { runDismissCallback(it) }
    private var supportedLanguages: String? = null
    private var imageBaseUrl: String? = null
    private var trialDaysLeft: Int = 0
    private var iconResId = -1
    private var showNotNow: Boolean = true
    private var cancelable = true
    private var featureEnabled = true
    private var rewardEnabled = true
    /**
     * requireActivity throws when the fragment is not attached, so every method using this needs
     * an attached fragment.
     */
    private val hostActivity: FragmentActivity
        get() = fragment.requireActivity()

    /**
     * Bridges the video controller's events to the dialog and detaches itself after the first
     * event it receives.
     */
    class FinishEventListener(private val model: RewardedVideoViewModel, private val dialog: PaidFeatureDialog): EventListener {
        override fun onEvent(event: Any?) {
            // The cast is unchecked, so every event on this controller's channel is expected to be
            // a FinishEvent.
            handleFinishEvent(event as RewardedVideoWithFallbackViewModel.FinishEvent)
        }

        private fun handleFinishEvent(e: RewardedVideoWithFallbackViewModel.FinishEvent) {
            // Removed first so that a later event cannot reach handleResult again.
            model.controller.events.removeListener(this)
            dialog.handleResult(e.result)
            model.dispose()
        }
    }

    /**
     * Must run before showDialog, because showDialog checks whether rewardedVideoModel is set to
     * decide what the reward button offers.
     */
    fun startRewardVideo() {
        val model = RewardedVideoViewModel(hostActivity)
        val listener = FinishEventListener(model, this)
        model.controller.events.addListener(listener)
        rewardedVideoModel = model
    }

    private fun runDismissCallback(di: DialogInterface) {
        onDismissCallback?.run()
    }

    /**
     * Also runs after a cancel, since a cancel ends in dismissal, so the video model does not
     * outlive the dialog.
     */
    private fun onDialogDismissed(di: DialogInterface) {
        rewardedVideoModel?.dispose()
        rewardedVideoModel = null
        rewardState.setListener(null)
    }


    private fun handleResult(result: PurchaseResult) {
        // Any status other than 6 opens the feature; the result callback receives every status, 6
        // included.
        if (result.status != 6) {
            openFeatureCallback()
        }
        onPurchaseResult?.invoke(result)
        // checkNotNull throws if onDialogDismissed has already cleared the model.
        checkNotNull(rewardedVideoModel).dispose()
        rewardedVideoModel = null
        dialog.dismiss()
    }

    fun setCancelable2(value: Boolean) {
        this.cancelable = value
    }

    fun setFeatureEnabled(value: Boolean) {
        this.featureEnabled = value
    }

    fun setIconResId(value: Int) {
        this.iconResId = value
    }

    fun setCancelAction(value: () -> Unit) {
        this.cancelAction = value
    }

    fun setNotNowText(value: String?) {
        this.notNowText = value
    }

    fun setShowNotNow(value: Boolean) {
        this.showNotNow = value
    }

    fun setOnPurchaseResult(value: ((PurchaseResult) -> Unit)?) {
        this.onPurchaseResult = value
    }

    fun setTrialDaysLeft(value: Int) {
        this.trialDaysLeft = value
    }

    fun setRewardText(value: String?) {
        this.rewardText = value
    }

    fun showDialog(openFeatureCallback: () -> Unit) {
        this.openFeatureCallback = openFeatureCallback
        val view = LayoutInflater.from(hostActivity).inflate(R.layout.paid_feature_dialog_layout, null)
        val orientation = hostActivity.resources.configuration.orientation
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT

        val yowindowBox = view.findViewById<View>(R.id.yowindow_box)
        with(yowindowBox) {
            // The branding box shows only when rewards are disabled, the reward box below only
            // when they are enabled.
            visibility = if (!rewardEnabled) View.VISIBLE else View.GONE
        }

        if (!rewardEnabled) {
            val appNameLabel = view.findViewById<TextView>(R.id.app_name)
            val appNameText = AppConfig.localize("YoWindow Weather")
            appNameLabel.text = appNameText
        }


        val titleView = view.findViewById<TextView>(R.id.title)
        with(titleView) {
            visibility = if (title != null) View.VISIBLE else View.GONE
            title?.let { text = it }
        }

        val summaryView = view.findViewById<TextView>(R.id.summary)
        with(summaryView) {
            // Hidden on tablets in landscape; phones show it in either orientation.
            visibility = if (summary != null && (isPortrait || !DeviceProfile.isTablet())) View.VISIBLE else View.GONE
            summary?.let { text = it }
        }

        val headline = descriptionOverride ?: AppConfig.localize("Remove limitations")
        val fullVersionDescription = view.findViewById<TextView>(R.id.full_version_description)
        with(fullVersionDescription) {
            visibility = View.VISIBLE
            text = headline;
        }

        val builder = AlertDialog.Builder(hostActivity).setView(view).setCancelable(true)
        val dialog: Dialog = builder.create()
        this.dialog = dialog
        dialog.setOnDismissListener(onDismissListener)
        dialog.setOnCancelListener(onCancelListener)
        val addButton = view.findViewById<MaterialButton>(R.id.add_button)
        addButton.text = buttonText
        // Purchase is handed to PurchaseLauncher; the dialog stays open and gets no outcome from
        // this click.
        addButton.setOnClickListener { PurchaseLauncher.launch(hostActivity, featureId, 23) }
        val imageView = view.findViewById<ImageView>(R.id.image)
        if (iconResId != -1) {
            imageView.setImageDrawable(ContextCompat.getDrawable(hostActivity, iconResId))
            imageView.setOnClickListener { PurchaseLauncher.launch(hostActivity, featureId, 23) }
        }
        // Uses the same landscape-tablet rule as the summary; a localized remote image may later
        // replace the icon in this view.
        imageView.visibility = if (iconResId != -1 && (isPortrait || !DeviceProfile.isTablet())) View.VISIBLE else View.GONE
        val lang: String? = run {
            val lang = checkNotNull(AppConfig.languageCode())
            val normalized = AppConfig.normalizeLanguage(lang)
            // Ukrainian is served the Russian image.
            if (normalized == "uk") "ru" else normalized
        }
        var actualLang = lang
        val languages = supportedLanguages
        if (languages != null) {
            // For supportedLanguages "en,de" and language "fr", "fr" is not found, "en" is, so the
            // URL becomes imageBaseUrl followed by "/en.jpg"; with neither found, or with no list,
            // no remote image loads.
            val array = Regex(",").split(languages, 0).toTypedArray()
            var found = LanguageUtils.contains(array, actualLang)
            if (!found) actualLang = null
            if (actualLang == null) {
                actualLang = "en"
                found = LanguageUtils.contains(array, actualLang)
                if (!found) actualLang = null
            }
        } else {
            actualLang = null
        }

        if (actualLang != null) {
            val url = "$imageBaseUrl/$actualLang.jpg"
            // fit() waits for the view's layout size, and the icon stays as placeholder until the
            // download finishes.
            Picasso.get().load(url).fit().placeholder(iconResId).into(imageView)
        }

        // Any nonzero count, including a negative one, counts as a trial.
        val hasTrial = trialDaysLeft != 0

        val trialBox = view.findViewById<View>(R.id.trial_box)
        trialBox.visibility = if (hasTrial) View.VISIBLE else View.GONE

        if (hasTrial) {
            val trialLabel = view.findViewById<TextView>(R.id.trial_days_left_notice)
            // Exactly one day gets a recolored "Final day" label; for example 3 gives "Days left:
            // 3".
            val daysLeftText = if (trialDaysLeft == 1) {
                trialLabel.setBackgroundColor(ColorUtils.rgbToArgb(0xAF1900))
                trialLabel.setTextColor(-0x1)
                AppConfig.localize("Final day")
            } else AppConfig.localize("Days left:") + " " + trialDaysLeft
            trialLabel.text = daysLeftText
            val tryButton = view.findViewById<Button>(R.id.try_button)
            tryButton.text = AppConfig.localize("Try")
            tryButton.setOnClickListener {
                openFeatureCallback()
                dialog.dismiss()
            }
        }

        val rewardBox = view.findViewById<View>(R.id.reward_box)
        with(rewardBox) {
            visibility = if (rewardEnabled) View.VISIBLE else View.GONE
        }
        if (rewardEnabled) {
            // A trial takes precedence: with trial days left, the reward box is hidden even when
            // rewards are enabled.
            val showRewardBox = !hasTrial
            rewardBox.visibility = if (showRewardBox) View.VISIBLE else View.GONE
            if (showRewardBox) {
                val rewardVideoModel = rewardedVideoModel
                val watchVideoLabel = view.findViewById<TextView>(R.id.watch_reward_text)
                watchVideoLabel.text = rewardText ?: AppConfig.localize("Watch a short video to unlock the feature")
                // Taken once at showDialog time; starting a video afterwards does not update this
                // button.
                val rewardStarted = rewardVideoModel != null
                watchVideoLabel.visibility = if (rewardStarted) View.VISIBLE else View.GONE
                val watchRewardVideoButton = view.findViewById<MaterialButton>(R.id.watch_reward_video)
                watchRewardVideoButton.text = if (rewardStarted) {
                    AppConfig.watchVideoText()
                } else AppConfig.localize("Try")
                if (rewardStarted) {
                    watchRewardVideoButton.icon = ContextCompat.getDrawable(hostActivity, IconConstants.rewardVideoIcon)
                }
                watchRewardVideoButton.setOnClickListener {
                    // With a video model present the click goes to cancelRewardedVideo; otherwise
                    // it behaves like the trial button.
                    if (rewardStarted) {
                        cancelRewardedVideo()
                    }
                    else {
                        openFeatureCallback()
                        dialog.dismiss()
                    }
                }

            }
        }

        val notNowString = SpannableString(notNowText ?: AppConfig.localize("Not now"))
        // Underlines the whole text so the label reads as a link.
        notNowString.setSpan(UnderlineSpan(), 0, notNowString.length, 0)
        val notNowView = view.findViewById<TextView>(R.id.not_now)
        with(notNowView) {
            visibility = if (showNotNow) View.VISIBLE else View.GONE
            text = notNowString
        }
        // The default cancelAction calls cancel, which fires both the cancel and dismiss
        // listeners.
        notNowView.setOnClickListener { cancelAction() }
        // A touch outside counts as a cancel, so it also runs onDismissCallback.
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    private fun cancelRewardedVideo() {
        // Throws if no model exists; the button reaches this only when a model existed at
        // showDialog time.
        checkNotNull(rewardedVideoModel).cancel()
    }

    fun setButtonText(value: String) {
        buttonText = value
    }

    fun setOnDismissCallback(value: Runnable?) {
        onDismissCallback = value
    }

    companion object

    fun setRewardEnabled(value: Boolean) {
        rewardEnabled = value
    }

    fun setDescriptionOverride(value: String?) {
        descriptionOverride = value
    }
}
