package device

import android.content.res.Resources
import android.os.Build

/** A line describing the device for debug logs: maker, model, Android version, screen. */
object DeviceInfo {
    @JvmStatic
    fun describe(): String {
        val m = Resources.getSystem().displayMetrics
        return "device: ${Build.MANUFACTURER} ${Build.MODEL}, android=${Build.VERSION.RELEASE} (sdk ${Build.VERSION.SDK_INT})" +
            ", screen=${m.widthPixels}x${m.heightPixels}, density=${m.density}, dpi=${m.densityDpi}, tablet=${DeviceProfile.isTablet}"
    }
}
