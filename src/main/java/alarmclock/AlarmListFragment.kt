/*
 * Builds its screen in code: an optional text, a list of checked rows for the alarms, and an Add
 * button. The list is an ArrayAdapter over Alarm objects that reload reads from the database. A
 * tap flips enabled and saves, and a long tap opens a two-choice dialog. Editing goes through
 * pickTime, which both creates and edits, or through the ringtone picker, whose result comes back
 * in onActivityResult for the alarm held in editedAlarm. Every change to an existing alarm goes
 * through save, which writes it, schedules its next ring and redraws the list.
 */
package alarmclock

import alarm.Alarm
import android.app.Activity
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import config.AppConfig
import yo.alarm.lib.AlarmStateManager
import yo.host.ui.alarm.RingtonePickerActivity

/**
 * The alarm list: each alarm with its time and an on/off check (tap toggles, long tap changes the
 * time or, with the ringtone picker, the sound), and a button that adds one. Changes are saved and (re)scheduled at once.
 */
class AlarmListFragment : Fragment() {
    private lateinit var adapter: ArrayAdapter<Alarm>

    /**
     * description is a companion field shared by all instances, so it shows only if it was set
     * before the view is created.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        if (description != null) {
            root.addView(TextView(context).apply { text = description; setPadding(32, 32, 32, 16) })
        }
        adapter = object : ArrayAdapter<Alarm>(context, android.R.layout.simple_list_item_multiple_choice) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // The check mark follows the ListView's checked state, so each bind resets it from
                // alarm.enabled.
                val view = super.getView(position, convertView, parent) as CheckedTextView
                val alarm = getItem(position)!!
                // Minutes pad to two digits and the hour does not: hour 7 and minutes 5 show as
                // 7:05, with no AM or PM.
                view.text = String.format("%d:%02d  %s", alarm.hour, alarm.minutes, alarm.label)
                (parent as ListView).setItemChecked(position, alarm.enabled)
                return view
            }
        }
        val list = ListView(context)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = adapter
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val alarm = adapter.getItem(position)!!
            // The alarm object changes in place, and the notifyDataSetChanged in save redraws the
            // row from it.
            alarm.enabled = !alarm.enabled
            save(alarm)
        }
        list.onItemLongClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
            edit(adapter.getItem(position)!!)
            // Returning true consumes the long tap, so no click follows it.
            true
        }
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val add = Button(context)
        add.text = AppConfig.translate("Add")
        add.setOnClickListener { pickTime(null) }
        root.addView(add)
        // The adapter must exist before reload fills it.
        reload()
        return root
    }

    private fun reload() {
        // Every item is replaced with fresh objects read from the database.
        adapter.clear()
        adapter.addAll(Alarm.getAlarms(requireContext().contentResolver, null, null))
    }

    private fun pickTime(alarm: Alarm?) {
        // A new alarm opens the picker at 8:00.
        val hour = alarm?.hour ?: 8
        val minutes = alarm?.minutes ?: 0
        // Whether the picker uses 24-hour mode follows the device setting.
        TimePickerDialog(requireContext(), { _, h, m ->
            val a = alarm ?: Alarm(ringtone = yoWindowUri.toString())
            // A new alarm gets the app's own sound. Either way the alarm comes back enabled once a
            // time is picked.
            a.hour = h
            a.minutes = m
            a.enabled = true
            // A new alarm goes through addAlarm, whose insert schedules it because it is enabled;
            // an existing one goes through save.
            if (alarm == null) Alarm.addAlarm(a) else save(a)
            // The list is reread so that a new alarm appears.
            reload()
        }, hour, minutes, DateFormat.is24HourFormat(requireContext())).show()
    }

    /** The alarm's editing: its time, or its sound (the ringtone picker, for its result). */
    private fun edit(alarm: Alarm) {
        // Item 0 is Time and item 1 is Sound, and the click handler tells them apart by that
        // index.
        val items = arrayOf(AppConfig.translate("Time"), AppConfig.translate("Sound"))
        AlertDialog.Builder(requireContext()).setItems(items) { _, which ->
            if (which == 0) pickTime(alarm)
            else {
                // The alarm is kept in a field because the picker's result arrives later, in
                // onActivityResult.
                editedAlarm = alarm
                val intent = Intent(requireContext(), RingtonePickerActivity::class.java)
                // An alarm with no ringtone passes a null uri as the existing choice.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarm.ringtone?.let { Uri.parse(it) })
                @Suppress("DEPRECATION")
                startActivityForResult(intent, REQUEST_RINGTONE)
            }
        }.show()
    }

    private var editedAlarm: Alarm? = null

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val alarm = editedAlarm
        // Other request codes, or a result with no pending alarm, are ignored and editedAlarm is
        // left as it is.
        if (requestCode != REQUEST_RINGTONE || alarm == null) return
        // It is cleared before the result is checked, so a cancelled pick also ends the edit.
        editedAlarm = null
        @Suppress("DEPRECATION")
        val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // A cancel or an empty choice leaves the alarm's sound unchanged.
        if (resultCode != Activity.RESULT_OK || uri == null) return
        alarm.ringtone = uri.toString()
        save(alarm)
    }

    private fun save(alarm: Alarm) {
        // The row is written first. The next ring is then scheduled with the application context,
        // which outlives the fragment. Finally the adapter redraws from the changed object without
        // rereading the database.
        Alarm.updateAlarm(alarm)
        AlarmStateManager.scheduleNext(requireContext().applicationContext, alarm)
        adapter.notifyDataSetChanged()
    }

    companion object {
        /**
         * onActivityResult acts only on this request code.
         */
        private const val REQUEST_RINGTONE = 1

        /** The app's own alarm sound. */
        @JvmField
        val yoWindowUri: Uri = Uri.parse("content://yo.app.deskclock.provider/ringtones")

        /**
         * Shared by every instance of the fragment, and kept after a fragment goes.
         */
        private var description: String? = null

        /** The text shown above the list. */
        @JvmStatic
        fun setDescription(text: String) {
            description = text
        }
    }
}
