/*
 * Builds a translucent overlay on the first show and adds it to the activity's content frame: a
 * centred time line above two buttons. Later shows reuse the overlay and only refresh its text.
 * hide only sets it GONE and leaves it attached, while dispose detaches it and drops both
 * references, so the next show builds a new one. Each button dispatches its fixed result code
 * through onAnswer.
 */
package app.alarmview

import alarm.AlarmInstance
import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import config.AppConfig
import rs.lib.mp.event.Signal
import yo.app.R

/**
 * The ringing alarm over the activity's content: its time and label with Snooze and Dismiss, until
 * hidden. A button tells onAnswer the prompt's result: 1 snooze, 2 dismiss.
 */
class AlarmView(private val activity: Activity) {
    @JvmField
    val onAnswer = Signal<Int>()

    private var view: LinearLayout? = null
    private var timeView: TextView? = null

    fun show(alarm: AlarmInstance) {
        // Built only once, and timeView is assigned inside this block, so timeView is non-null
        // whenever view is.
        val v = view ?: LinearLayout(activity).also {
            it.orientation = LinearLayout.VERTICAL
            it.gravity = Gravity.CENTER
            it.setBackgroundColor(0x99000000.toInt())
            val time = TextView(activity)
            time.gravity = Gravity.CENTER
            time.textSize = 32f
            time.setTextColor(Color.WHITE)
            it.addView(time)
            timeView = time
            val buttons = LinearLayout(activity)
            buttons.gravity = Gravity.CENTER
            buttons.addView(createButton(R.id.alarm_snooze, "Snooze", 1))
            buttons.addView(createButton(R.id.alarm_dismiss, "Dismiss", 2))
            it.addView(buttons)
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, as tall as its content,
            // centred in the frame.
            activity.findViewById<ViewGroup>(android.R.id.content).addView(it, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            view = it
        }
        // Minutes are padded to two digits and the hour is not: hour 7 and minute 5 give "7:05".
        val time = String.format("%d:%02d", alarm.hour, alarm.minutes)
        timeView?.text = if (alarm.label.isEmpty()) time else time + "\n" + alarm.label
        v.visibility = View.VISIBLE
    }

    private fun createButton(id: Int, text: String, result: Int): Button {
        val button = Button(activity)
        button.id = id
        button.text = AppConfig.localize(text)
        button.setOnClickListener { onAnswer.dispatch(result) }
        return button
    }

    fun hide() {
        view?.visibility = View.GONE
    }

    fun dispose() {
        val v = view ?: return
        (v.parent as? ViewGroup)?.removeView(v)
        view = null
        timeView = null
    }
}
