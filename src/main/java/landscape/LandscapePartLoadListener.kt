/*
 * Handles the end of a landscape part's preload task. It reports any task error to the crash
 * reporter and stores whether the task succeeded in preloadDone. If the part is visible, detached,
 * under an attached parent and preloaded, it attaches the part, then clears the part's preload
 * task.
 */
package landscape

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import crash.CrashReporter as Crashlytics

class LandscapePartLoadListener internal constructor(
    private val task: Task,
    private val part: LandscapePart
) : EventListener<Event?> {
    override fun onEvent(event: Event?) {
        val error = task.error
        if (error != null) {
            Crashlytics.logBuilder.put("part.name", part.debugName)
            Crashlytics.logBuilder.put("error.internal", error.internalDetails)
            Crashlytics.logBuilder.exception(IllegalStateException("LandscapePart load error"))
        }
        part.preloadDone = task.isSuccess
        if (part.isVisible()) {
            if (!part.attached && part.parent?.attached == true && part.isPreloadDone()) {
                part.attach()
            }
        }
        part.setPreloadTask(null)
    }
}
