/*
 * Rings one alarm instance, found by its "_id" extra, until stopped. It plays the instance's
 * ringtone, or the default alarm sound when none is set or the uri's authority is
 * RINGTONE_AUTHORITY, and no sound for the silence uri. It also vibrates when the instance asks
 * for it. Each start first stops whatever was ringing, and onDestroy stops both and clears the
 * process-wide flag behind isRinging.
 */
package yo.alarm.lib

import alarm.AlarmInstance
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.Vibrator
import core.Logger
import ringtones.RingtoneConstants

/** Rings a fired alarm instance: plays its ringtone (the default alarm sound if none) and vibrates. */
class AlarmService : Service() {
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val instance = AlarmInstance.get(contentResolver, intent?.getLongExtra("_id", -1L) ?: -1L)
        // With no stored instance there is nothing to ring, so the service stops itself at once.
        if (instance == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (isDebug) Logger.d("AlarmService", "start: $instance")
        stopRinging()
        isRunning = true
        val uri = instance.ringtone?.let { Uri.parse(it) }?.takeIf { it.authority != RINGTONE_AUTHORITY }
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // a silent alarm (the picker's Silence) only vibrates
        if (uri != RingtoneConstants.silenceUri) ringtone = RingtoneManager.getRingtone(this, uri)?.also {
            // On API 21 and up the sound is given alarm usage, so it plays as an alarm rather than
            // as media.
            if (Build.VERSION.SDK_INT >= 21) it.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
            it.play()
        }
        if (instance.vibrate) {
            // With pattern [500, 500] and repeat index 0, the vibration loops 500 ms off and 500
            // ms on until stopRinging cancels it.
            vibrator = (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.also { it.vibrate(longArrayOf(500, 500), 0) }
        }
        return START_NOT_STICKY
    }

    private fun stopRinging() {
        ringtone?.stop()
        ringtone = null
        vibrator?.cancel()
        vibrator = null
    }

    override fun onDestroy() {
        stopRinging()
        isRunning = false
        super.onDestroy()
    }

    companion object {
        /** The app's own ringtone ("YoWindow" sounds); played as the default alarm sound here. */
        const val RINGTONE_AUTHORITY = "yo.app.deskclock.provider"

        @JvmStatic
        var isDebug = false

        private var isRunning = false

        /** Whether an alarm is ringing. */
        @JvmStatic
        fun isRinging(): Boolean = isRunning

        @JvmStatic
        fun start(context: Context, instance: AlarmInstance) {
            context.startService(Intent(context, AlarmService::class.java).putExtra("_id", instance.id))
        }

        @JvmStatic
        fun stop(context: Context) {
            context.stopService(Intent(context, AlarmService::class.java))
        }
    }
}
