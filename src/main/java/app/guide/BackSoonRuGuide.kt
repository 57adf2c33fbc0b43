/*
 * Shows a reminder dialog that a free period is ending, and counts down the days left before the
 * unlock is cleared. The companion's shouldShow gates the guide on the free model, a minimum
 * reminder interval, the unlock state and two remote config flags. start then updates the
 * countdown and timestamp stored in GeneralOptions.paymentIsBackSoonRuGuide, which showDialog
 * reads again to pick the title, message and button text. Dismissing the dialog completes the
 * guide.
 */
package app.guide

import android.content.DialogInterface
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import core.DebugFlags
import guide.Guide
import analytics.Crashlytics
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import core.Clock
import time.TimeUtils
import config.AppConfig
import purchase.RuStoreIntents

class BackSoonRuGuide(host: AndroidGuideController) : Guide(host) {

    companion object {
        // Minimum time between reminders, shortened in debug builds
        private val reminderInterval: Long = if (DebugFlags.isDebug) 10000L else 24 * 3600 * 1000L

        /**
         * Returns true only for the free model when the last reminder is stale or at least
         * reminderInterval old, the people unlock is on without an unlimited subscription,
         * payment_is_back_ru is true and can_unlock_for_ru is false. For example, in release a
         * non-stale timestamp from 3 hours ago gives a delta of 10,800,000 ms, under one day, so
         * it returns false.
         */
        fun shouldShow(): Boolean {
            if (!YoModel.isFree) return false
            val now = TimeUtils.now()
            val lastShown = GeneralOptions.paymentIsBackSoonRuGuide.timestamp
            val delta = now - lastShown
            if (!TimeUtils.isTimestampStale(lastShown) && delta < reminderInterval) return false

            val model = YoModel.requireBillingController().model
            if (model.isUnlockedForPeople && !model.isUnlimitedSubscribed) {
                val isTrialOrBlocked = YoModel.remoteConfig.getBoolean("payment_is_back_ru") &&
                        !YoModel.remoteConfig.getBoolean("can_unlock_for_ru")
                return isTrialOrBlocked
            }
            return false
        }
    }
    /**
     * True once start has counted down to zero or below and the stored timestamp is not stale;
     * showDialog uses it to pick the final wording.
     */
    private fun isCountdownExpired(): Boolean {
        val isCountdownExpired = GeneralOptions.paymentIsBackSoonRuGuide.countdown <= 0
        return isCountdownExpired && !TimeUtils.isTimestampStale(GeneralOptions.paymentIsBackSoonRuGuide.timestamp)
    }

    private fun showDialog() {
        val host: AndroidGuideController = controller as AndroidGuideController
        val title = if (isCountdownExpired()) "ВРЕМЕННЫЙ доступ ко всем функциям завершен" else "Бесплатный период заканчивается"

        val dialogBuilder = AlertDialog.Builder(host.mainFragment.requireContext())

        val countdownValue = GeneralOptions.paymentIsBackSoonRuGuide.countdown
        val message = if (isCountdownExpired())
            "\nВозможность оплаты в Google Play вернулась. \nПожалуйста, поддержите проект и оплатите подписку.\n"
        else SpannableStringBuilder().apply {
            append("\nРанее мы временно разрешили пользоваться YoWindow бесплатно. Тогда оплата в Google Play была невозможна. Теперь подписку можно оформить. ВРЕМЕННЫЙ бесплатный период заканчивается. Пожалуйста, поддержите проект.\n\n")
            // The span start is taken before the append, so only the days-left line is bold.
            val start = length
            append("Осталось дней: $countdownValue")
            setSpan(StyleSpan(Typeface.BOLD), start, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        dialogBuilder.setMessage(message)

        dialogBuilder.setTitle(title)
        dialogBuilder.setIcon(R.drawable.ic_yowindow_circle_icon)
        dialogBuilder.setCancelable(true)

        dialogBuilder.setNegativeButton(AppConfig.getString("Снимите ограничения")) { di, i -> openBillingScreen(host, di, i) }
        dialogBuilder.setPositiveButton(if (isCountdownExpired()) "Продолжить" else "OK", this::onOkClicked)
        dialogBuilder.setOnDismissListener { di -> this.onDialogDismissed(this, di) }
        val dialog = dialogBuilder.create()
        shownTime = Clock.currentTimeMillis()
        dialog.show()
    }

    private fun openBillingScreen(host: AndroidGuideController, di: DialogInterface, i: Int) {
        val activity = host.mainFragment.requireActivity()
        RuStoreIntents.launch(activity, 0, 23)
    }

    private var shownTime: Long = 0


    private fun onOkClicked(di: DialogInterface, i: Int) {

    }

    /**
     * Runs before the dialog. A stale timestamp restarts the countdown at 7; otherwise each run
     * subtracts one, so the seventh later run reaches 0 and clears isUnlockedForPeople. The
     * timestamp is written before showDialog, which reads both values.
     */
    override fun start() {
        val now = TimeUtils.now()

        val options = GeneralOptions
        if (TimeUtils.isTimestampStale(options.paymentIsBackSoonRuGuide.timestamp)) {
            options.paymentIsBackSoonRuGuide.countdown = 7
        } else {
            options.paymentIsBackSoonRuGuide.countdown--
            if (options.paymentIsBackSoonRuGuide.countdown <= 0) {
                YoModel.requireBillingController().model.isUnlockedForPeople = false
            }
            if (options.paymentIsBackSoonRuGuide.countdown < 0) {
                // Should never happen
                Crashlytics.logException(IllegalStateException("paymentIsBackSoonRuGuide.countdown < 0"))
            }
        }
        options.paymentIsBackSoonRuGuide.timestamp = now

        showDialog()
    }

    private fun onDialogDismissed(guide: BackSoonRuGuide, di: DialogInterface) {
        guide.complete()
    }
}
