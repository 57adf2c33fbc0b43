/*
 * Downloads a landscape zip through the LandscapeZipDownloadTask base and adds, as a subtask, the
 * parsing of a Spine atlas and skeletons from the unpacked directory. The SpineLoadTask is built
 * inside a ThreadTask on the landscape's thread controller, and its result is stored in obj.
 */
package landscape

import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask

open class SpineLoader(landscape: LandscapeView, private val atlasPath: String, private val skelPaths: Array<String>, fileName: String, variant: Int): LandscapeZipDownloadTask(landscape, fileName, variant) {

    var obj: SpineObject? = null

    /** Loads the zip's first variant (0). */
    constructor(landscape: LandscapeView, atlasPath: String, skelPaths: Array<String>, fileName: String) : this(landscape, atlasPath, skelPaths, fileName, 0)

    override fun initLoading() {
        add(ThreadTask(landscape.threadController, object : TaskBuilder {
            override fun build(): Task {
                val task = SpineLoadTask(landscape.renderer, dir.path, atlasPath, skelPaths)
                task.onFinishCallbackFun = { event: TaskEvent ->
                    val t = event.task as SpineLoadTask
                    if (t.isSuccess && !t.isCancelled) {
                        // obj stays null when the Spine load fails or is cancelled.
                        obj = t.obj
                    }
                }
                return task
            }

        }))
    }
}
