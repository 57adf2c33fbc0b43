package files

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.File

object FilePermissions {
    /** The app may read the file the uri names (with the storage permission where Android asks for it). */
    @JvmStatic
    fun canRead(context: Context, uri: Uri): Boolean {
        if (Build.VERSION.SDK_INT < 33 &&
            context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        val path = uri.path ?: return false
        return File(path).canRead()
    }
}
