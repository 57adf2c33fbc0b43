/*
 * Passes the screenshot to the export task's saveScreenshot unless the task is cancelled; a null
 * bitmap throws.
 */
package app.main

import android.graphics.Bitmap
import app.main.ShareController.ExportScreenshotFileTask

class BitmapSetAction(private val task: ExportScreenshotFileTask, private val screenshot: Bitmap?) : () -> Unit {
    override fun invoke() {
        if (task.isCancelled) return
        task.saveScreenshot(checkNotNull(screenshot))
    }
}
