/*
 * Groups the water layer's asset downloads into a task whose real work is built only when a
 * `DeferredTask` runs: it marks two cached folders as used, then downloads two zip folders and
 * three images. When the "normal" zip finishes successfully, a normal-map update is posted to the
 * layer's thread controller. When the whole group finishes, the layer receives the "anim" folder
 * path only on success, and it is refreshed in every case.
 */
package app.water

import core.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.file.ZipDownloadTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.appdata.AppdataServer

class WaterLoadTask(val waterLayer: WaterLayer) : TaskGroup() {
    /**
     * The base URL from which both zip downloads fetch.
     */
    private val waterUrl = AppdataServer.SERVER_URL + "/water"
    private val appdataPath = "appdata/water"
    private lateinit var normalTask: ZipDownloadTask
    private lateinit var animTask: ZipDownloadTask

    private fun markFilesUsage() {
        Clock.getInstance().flush()
        val yoModel = YoModel
        yoModel.appdataRepo.markFileUsage("water/anim_0", 60 * 60 * 24 * 7 * 1000L) //7 days in ms
        yoModel.appdataRepo.markFileUsage("water/normal_0", 60 * 60 * 24 * 7 * 1000L) //7 days in ms
    }

    /**
     * `animTask` is assigned only inside `build`, so this read needs the deferred task to have
     * built its group first.
     */
    override fun doFinish(e: TaskEvent) {
        if (isSuccess) {
            waterLayer.setAnimDir(animTask.targetDir.path)
        }
        waterLayer.refreshLayer()
        super.doFinish(e)
    }

    override fun doInit() {
        // Nothing is marked or downloaded until the deferred task calls `build`; the group it
        // returns then becomes the real work.
        add(DeferredTask(Clock.getInstance(), object : TaskBuilder {
            override fun build(): Task {

                markFilesUsage()

                val b = TaskGroup()

                b.setName("WaterLayerLoadTask.c")
                // Kept in a field so that `onNormalTaskFinish` can check its result and read its
                // target folder.
                normalTask = ZipDownloadTask("normal", 0, waterUrl, appdataPath).apply {
                    setOnFinishCallbackFun(::onNormalTaskFinish)
                }
                b.add(normalTask)
                b.add(ZipDownloadTask("anim", 0, waterUrl, appdataPath).apply {
                    animTask = this
                })
                b.add(AppdataFileDownloadTask("water/foam_0.jpg", 60 * 60 * 24 * 7 * 1000L)) //7 days in ms
                b.add(AppdataFileDownloadTask("water/noise_0.jpg", 60 * 60 * 24 * 7 * 1000L)) //7 days in ms
                b.add(AppdataFileDownloadTask("water/ice_0.jpg", 60 * 60 * 24 * 7 * 1000L)) //7 days in ms

                return b
            }
        }))
    }

    /**
     * Registering on the landscape's `onChange` is posted to the layer's thread controller rather
     * than done on the calling thread.
     */
    override fun doStart() {
        super.doStart()
        waterLayer.threadController.post {
            waterLayer.landscape.onChange.addListenerSafe(this)
        }
    }

    /**
     * A failed normal download leaves the layer's normal map unchanged. On success, the path is
     * the zip's target folder joined with the file name from `waterLayer.settings.normals`.
     */
    private fun onNormalTaskFinish(e: Event) {
        if (normalTask.isSuccess)
            waterLayer.threadController.post {
                waterLayer.setNormalMap(WaterLayer.Type.RIPPLE, normalTask.targetDir.path + "/" + waterLayer.settings.normals)
            }
    }

}
