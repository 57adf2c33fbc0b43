package app.main

import android.graphics.Bitmap

class BitmapSetAction(private val task: ExportScreenshotFileTask, private val screenshot: Bitmap?) : () -> Unit {
    override fun invoke() {
        // A cancelled task skips saving. Otherwise a null screenshot throws here.
        if (task.isCancelled) return
        ExportScreenshotFileTask.saveScreenshotTask(task, checkNotNull(screenshot))
    }
}
