package alarms

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import yo.alarm.lib.AlarmService

/**
 * Plays one ringtone at a time on the alarm stream, for previews. The app's own sound (its
 * provider's uri) plays as the default alarm sound, as AlarmService rings it.
 */
class RingtonePlayer(private val context: Context) {
    private var ringtone: Ringtone? = null

    fun play(uri: Uri) {
        stop()
        val target = if (uri.authority == AlarmService.RINGTONE_AUTHORITY) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) else uri
        ringtone = RingtoneManager.getRingtone(context, target)?.also {
            it.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            it.play()
        }
    }

    fun stop() {
        ringtone?.stop()
        ringtone = null
    }

    fun release() = stop()
}
