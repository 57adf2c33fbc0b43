package rsandroid

import android.content.Context
import android.os.Build

object WindowUtil {
    /** The app draws under the system bars (enforced from Android 15) and applies the insets itself. */
    @JvmStatic
    fun isEdgeToEdge(context: Context): Boolean =
        Build.VERSION.SDK_INT >= 35 && context.applicationInfo.targetSdkVersion >= 35
}
