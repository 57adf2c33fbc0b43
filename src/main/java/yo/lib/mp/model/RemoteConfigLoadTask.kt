/*
 * Loads the remote config as a composite task. It always adds the config service's init task, then
 * adds a download only when the config asks for one. Both children are added with the same
 * "successive" mode. Until the config has been downloaded once, the download is wrapped with a
 * 3000 ms timeout and a timeout warning.
 */
package yo.lib.mp.model

import core.DebugFlags
import core.Logger

import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask

import device.DefaultsXmlLocator

class RemoteConfigLoadTask(
    private val defaultsXmlLocator: DefaultsXmlLocator,
) : CompositeTask() {
    protected override fun doInit() {
        val configService = YoModel.remoteConfig.service
        // Debug mode follows DebugFlags.isDebug.
        configService.setDebugMode(DebugFlags.isDebug)

        val initTask = configService.createInitTask(defaultsXmlLocator)
        this.add(initTask, true, "successive")
        // With no download required, the init task is the only child.
        if (!YoModel.remoteConfig.isDownloadRequired) {
            return
        }
        val downloadTask = YoModel.remoteConfig.createDownloadTask()
        val timeout = if (YoRemoteConfig.wasDownloaded()) 0L else 3000L
        // Until the config has been downloaded once, the download is limited by a timeout.
        val task = TimeoutTask(timeout, downloadTask)
        // The timeout-logging callback is attached only when a nonzero timeout is used.
        if (timeout != 0L) {
            task.onFinishCallback = object : Task.Callback {
                override fun onFinish(event: TaskEvent) {
                    if (task.timedOut) {
                        Logger.warning("RemoteConfigDownloadTask timeout")
                    }
                }
            }
        }
        this.add(task, true, "successive")
    }
}
