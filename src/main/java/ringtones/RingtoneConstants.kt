package ringtones

import android.net.Uri

/** Ringtone uris with a meaning of their own. */
object RingtoneConstants {
    /** "Silence": an alarm that plays no sound (the platform's empty uri). */
    @JvmField
    val silenceUri: Uri = Uri.EMPTY
}
