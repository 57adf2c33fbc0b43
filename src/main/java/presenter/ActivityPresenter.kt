package presenter

import android.app.Activity
import android.widget.Toast

/** Shows short messages on an activity's screen. */
class ActivityPresenter(private val activity: Activity) {
    fun showMessage(text: String) {
        if (activity.isFinishing) return
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }
}
