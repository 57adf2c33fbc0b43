/*
 * Checks a remote landscape's manifest for a newer version. Init rejects any id that is not
 * remote, then queues a JSON download of the landscape's manifest file from the server. On
 * success, the downloaded version is compared with the locally stored info. A newer remote version
 * only flags the info for redownload and applies it; nothing is fetched here.
 */
package landscape

import kotlinx.serialization.json.JsonObject
import crash.CrashReporter
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils as JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class RemoteLandscapeTask(private val landscapeId: String) : CompositeTask() {

    override fun doInit() {
        super.doInit()
        if (!LandscapeInfo.Companion.isRemote(landscapeId)) {
            // The id goes into the crash key before throwing, so the report shows which id failed.
            CrashReporter.setKey("landscapeId", landscapeId)
            throw IllegalStateException("Only remote landscapes expected")
        }
        downloadManifest()
    }

    private fun downloadManifest() {
        val id = LandscapeServer.parseShortId(landscapeId)
        val fileUrl = LandscapeServer.resolvePhotoFileUrl(id, "landscape.ywlj")
        val task = JsonDownloadTask(fileUrl)

        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                // A failed download is ignored and leaves the local info unchanged.
                if (!task.isSuccess) {
                    return
                }
                checkManifestVersion(task.jsonObject)
            }
        }

        add(task, false, "successive")
    }

    private fun checkManifestVersion(jsonObject: JsonObject) {
        // A missing "version" counts as 1. For example, a local version of 2 against a remote
        // version of 3 sets the pending flag, while equal or lower remote versions change nothing.
        val version = JsonUtil.getInt(jsonObject, "version", 1)
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        if (info.manifest.version < version) {
            info.isRedownloadPending = true
            info.apply()
        }
    }
}
