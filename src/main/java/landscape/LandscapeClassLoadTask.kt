/*
 * Loads a landscape whose id names a registered factory, as a composite task with two child steps.
 * doInit finds the factory, falling back to a fixed id when the requested one is not registered,
 * and starts syncing a new LandscapeInfo as a child task. When that sync finishes,
 * LoadFinishListener builds the landscape, loads it with the info and adds its preload task as a
 * second child. doFinish then logs the load time, and disposes the landscape if it was loaded but
 * the task was cancelled.
 */
package landscape

import app.thunder.ColorTransformHelper
import core.Clock
import core.Logger
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: ColorTransformHelper, landscapeId: String) : LandscapeTaskBase(context, landscapeId) {
    /**
     * Set only after landscape.load has run; it gates both the load time log and disposal on
     * cancel.
     */
    private var landscapeReady = false
    private lateinit var glInfo: LandscapeInfo

    init {
        name = "LandscapeClassLoadTask, landscapeId=" + landscapeId
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        if (landscapeReady) {
            val landscapeInfo = checkNotNull(landscape.info)
            // Elapsed milliseconds are divided by 1000, so 2500 ms is logged as 2.5 sec.
            Logger.info("\"${landscapeInfo.manifest.name}\" landscape load time: ${(Clock.currentTimeMs() - startMs).toFloat() / 1000} sec")
        }
        if (isCancelled && landscapeReady) {
            landscape.dispose()
        }
    }

    override fun doInit() {
        super.doInit()

        val catalog = context.landscapeRegistry

        var landscapeEntry = catalog.findFactory(landscapeId)
        if (landscapeEntry == null) {
            // Fall back to the default landscape when the id is unknown
            Logger.warn("landscape not found, id=$landscapeId")
            // The id is overwritten so the LandscapeInfo below and later logging use the fallback
            // id.
            landscapeId = "com.yowindow.village"
            landscapeEntry = checkNotNull(catalog.findFactory("com.yowindow.village"))
        }

        val landscapeInfo = LandscapeInfo(landscapeId)
        glInfo = landscapeInfo

        val loadTask = landscapeInfo.syncToMainInfo()
        loadTask.onFinishCallback = LoadFinishListener(loadTask, this, landscapeEntry)

        add(loadTask, false)
    }

    class LoadFinishListener(
        private val syncTask: Task,
        private val owner: LandscapeClassLoadTask,
        private val factory: () -> LandscapeView
    ) : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            // Each early return leaves landscapeReady false, so no preload child is added and
            // doFinish neither logs nor disposes.
            if (!syncTask.isSuccess) {
                return
            }
            owner.landscape = factory()
            if (owner.landscape.isDisposed) {
                return
            }
            if (owner.context.requireRenderer().isDisposed) {
                return
            }
            val info = owner.glInfo
            // Loading requires the synced info to list at least one view; an empty list throws
            // here.
            if (info.views.isEmpty()) {
                throw IllegalStateException("Check failed.")
            }
            val landscape = owner.landscape
            val context = owner.context
            val glInfo = owner.glInfo
            landscape.load(context, glInfo)
            owner.landscapeReady = true
            val loadTask = owner.landscape.createPreloadTask()
            owner.add(loadTask, false)
        }
    }
}
