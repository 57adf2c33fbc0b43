/*
 * Callable that completes the share-text task via done(), unless it was cancelled.
 */
package app.main

import app.main.ShareController.ExportLocationScreenshotTask.ShareTextTask

class ShareTextDoneAction(private val task: ShareTextTask) : () -> Unit {
    override fun invoke() {
        if (task.isCancelled) return
        task.done()
    }
}
