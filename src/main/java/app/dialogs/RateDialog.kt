/*
 * Shows a star rating prompt and sends the result either to the feedback form or to the review
 * flow, storing the click and seen times in GeneralOptions. Each showRateDialog call rebuilds the
 * dialog into the lateinit dialog field, so the dismiss paths must not run before the first show.
 * A timer started on each show feeds SeenListener, which records the seen time. dispose() detaches
 * that listener and stops the timer.
 */
package app.dialogs

import timer.CountdownTimer
import time.TimeUtils
import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.main.MainFragment
import rs.lib.mp.event.Event
import rs.lib.mp.event.SignalListener as EventListener
import analytics.Analytics
import yo.app.R
import yo.app.R.id as IdResources
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import config.AppConfig

class RateDialog(private val fragment: MainFragment) : DialogInterface.OnClickListener {
    private val timer = CountdownTimer(2000)
    private val seenListener: EventListener = SeenListener()
    private lateinit var dialog: AlertDialog
    /**
     * Ratings below this go to feedback: with the default 4, a rating of 3.5 opens feedback, while
     * 4 or 5 goes to review.
     */
    private var minRating = 4

    init {
        timer.events.addListener(seenListener)
    }

    private fun onRated(rating: Float) {
        // A non-zero rating below the threshold opens feedback, anything else goes to the review
        if (rating != 0f && rating < minRating) {
            fragment.win.feedbackController.show()
        } else {
            GeneralOptions.setRateClickedGmt(TimeUtils.nowGmt())
            fragment.requestInAppReviewOrStore()
        }
        dialog.dismiss()
        // The seen time is stored after either route, in addition to the click time stored on the
        // review route.
        GeneralOptions.setRateSeenGmt(TimeUtils.nowGmt())
    }

    private val activity: Activity
        get() = fragment.requireActivity()

    private fun onRatingSubmitClicked(ratingBar: RatingBar, view: View) {
        onRated(ratingBar.rating)
        dialog.dismiss()
    }

    private fun showSubmitButton(
        submitButton: Button,
        ratingBar: RatingBar,
        rating: Float,
        fromUser: Boolean
    ) {
        // Any rating change reveals the button, whether fromUser or not; the other arguments are
        // not used.
        submitButton.visibility = View.VISIBLE
    }

    private fun onRateDialogCancelled(dialog: DialogInterface) {
        // Only cancellation stops the timer here; the submit path leaves it running.
        timer.stop()
    }

    fun dispose() {
        timer.events.removeListener(seenListener)
        timer.stop()
    }

    fun setMinRating(value: Int) {
        minRating = value
    }

    fun setMinStars(value: Int) = setMinRating(value)

    fun show() = showRateDialog()

    fun open() = showRateDialog()

    fun showRateDialog() {
        // The unlimited edition skips the prompt and goes straight to the review request.
        if (YoModel.edition == Edition.UNLIMITED) {
            fragment.requestInAppReviewOrStore()
            return
        }
        Analytics.logEvent("show_rate_five_star", null)
        val trick = YoModel.remoteConfig.getBoolean("five_star_trick")
        val builder = AlertDialog.Builder(activity)
        val layout = View.inflate(activity, R.layout.five_star_dialog_layout, null)
        val title = layout.findViewById<TextView>(IdResources.title)
        title.text = AppConfig.translate("Rate YoWindow")
        val ratingBar = layout.findViewById<RatingBar>(IdResources.ratingBar)
        // With the remote flag off the bar is gone, and since only a rating change reveals the
        // submit button, the dialog then shows just the title and thanks text.
        if (trick) {
            ratingBar.visibility = View.VISIBLE
        } else {
            ratingBar.visibility = View.GONE
        }
        val thanks = AppConfig.translate("Thank you!") + " :-)"
        layout.findViewById<TextView>(IdResources.text_thanks).text = thanks
        val submitButton = layout.findViewById<Button>(IdResources.rate_button)
        submitButton.text = AppConfig.translate("Vote!")
        submitButton.visibility = View.GONE
        submitButton.setOnClickListener {
            onRatingSubmitClicked(ratingBar, it)
        }
        ratingBar.setOnRatingBarChangeListener { _, rating, fromUser -> showSubmitButton(submitButton, ratingBar, rating, fromUser) }
        builder.setView(layout)
        builder.setOnCancelListener { dialog -> onRateDialogCancelled(dialog) }
        dialog = builder.create()
        dialog.show()
        timer.start()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        this.dialog.dismiss()
    }

    companion object

    private class SeenListener: EventListener {
        fun markSeen(e: Event?) {
            GeneralOptions.setRateSeenGmt(TimeUtils.nowGmt())
        }

        override fun onEvent(value: Any?) {
            // A non-null value that is not an Event throws here, and markSeen ignores the event
            // anyway.
            markSeen(value as Event?)
        }
    }
}
