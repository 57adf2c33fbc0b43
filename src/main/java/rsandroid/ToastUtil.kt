/*
 * ToastState.LONG becomes a long toast; any other value becomes a short one.
 */
package rsandroid

import android.widget.Toast
import viewmodel.ToastState

object ToastUtil {
    @JvmStatic
    fun toDuration(duration: Int): Int = if (duration == ToastState.LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
