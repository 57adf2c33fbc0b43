package diagnostics

import android.app.Activity

/** Sends the user's feedback (with device facts) to the program's makers. */
interface FeedbackReporter {
    fun sendFeedback(activity: Activity, text: String)
}
