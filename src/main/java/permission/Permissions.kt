/*
 * Reports whether the context currently holds one runtime permission, using ContextCompat's self
 * check.
 */
package permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object Permissions {
    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
