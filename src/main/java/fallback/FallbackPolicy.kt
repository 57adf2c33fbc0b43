package fallback

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.permission.PermissionCheck

/**
 * Whether the legacy storage (files outside the app's folder) may be used: scoped storage
 * (Android 10+) needs no permission, older systems need WRITE_EXTERNAL_STORAGE.
 */
class FallbackPolicy(private val context: Context) : PermissionCheck() {
    override fun isGranted(): Boolean {
        if (Build.VERSION.SDK_INT >= 29) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }
}
