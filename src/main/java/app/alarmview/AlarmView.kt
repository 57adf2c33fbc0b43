package app.alarmview

import alarm.AlarmInstance
import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/** The ringing alarm over the activity's content: its time and label, until hidden. */
class AlarmView(private val activity: Activity) {
    private var view: TextView? = null

    fun show(alarm: AlarmInstance) {
        val v = view ?: TextView(activity).also {
            it.gravity = Gravity.CENTER
            it.textSize = 32f
            it.setTextColor(Color.WHITE)
            it.setBackgroundColor(0x99000000.toInt())
            activity.findViewById<ViewGroup>(android.R.id.content).addView(it, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            view = it
        }
        val time = String.format("%d:%02d", alarm.hour, alarm.minutes)
        v.text = if (alarm.label.isEmpty()) time else time + "\n" + alarm.label
        v.visibility = View.VISIBLE
    }

    fun hide() {
        view?.visibility = View.GONE
    }

    fun dispose() {
        val v = view ?: return
        (v.parent as? ViewGroup)?.removeView(v)
        view = null
    }
}
