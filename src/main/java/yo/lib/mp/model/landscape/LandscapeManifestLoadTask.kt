package yo.lib.mp.model.landscape

import core.Logger
import rs.lib.mp.file.FsPath
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import java.io.File

/**
 * Loads the manifest (landscape.ywlj) of the landscape [landscapeId] into its info in
 * [LandscapeInfoCollection], which gets an info of that id when it has none. The manifest is read
 * from the landscape's folder: the file, content or assets folder its id names, or, for a landscape
 * of the landscape server, its cache folder, into which a missing manifest is downloaded first. An
 * info with no folder yet gets this one as its localPath. An info whose manifest is loaded already
 * (and not marked for reload) is left as it is. Fails when the manifest can't be had.
 */
class LandscapeManifestLoadTask(val landscapeId: String) : CompositeTask() {
    private var diskTask: LandscapeManifestDiskLoadTask? = null
    private var folder: String? = null

    init {
        setName("LandscapeManifestLoadTask, id=$landscapeId")
    }

    override fun doInit() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info != null && info.hasManifest && !info.isReloadPending()) return
        val folderUrl: String
        if (LandscapeInfo.isRemote(landscapeId)) {
            val shortId = LandscapeServer.parseShortId(landscapeId)
            val cachePath = LandscapeServer.resolveCachePath(shortId)
            folder = cachePath
            folderUrl = "file://$cachePath"
            val manifestFile = File(cachePath, MANIFEST_FILE)
            if (!manifestFile.exists()) {
                val download = JsonDownloadTask(LandscapeServer.resolvePhotoFileUrl(shortId, MANIFEST_FILE))
                download.onFinishCallback = Task.Callback {
                    if (download.isSuccess) {
                        manifestFile.parentFile?.mkdirs()
                        manifestFile.writeText(download.jsonObject.toString())
                    }
                }
                add(download, false, SUCCESSIVE)
            }
        } else {
            folderUrl = landscapeId
            folder = when {
                LandscapeInfo.isAssetsUrl(landscapeId) -> landscapeId.removePrefix("assets://")
                LandscapeInfo.isContentUrl(landscapeId) -> landscapeId
                else -> FsPath.stripScheme(landscapeId)
            }
        }
        val task = LandscapeManifestDiskLoadTask(folderUrl)
        diskTask = task
        add(task, false, SUCCESSIVE)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (!isSuccess) return
        val manifest = diskTask?.result ?: return
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
            ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.put(it) }
        info.manifest = manifest
        if (info.localPath == null) {
            info.localPath = folder
        }
        info.setReloadPending(false)
        Logger.debug("LandscapeManifestLoadTask, loaded id=$landscapeId, name=${manifest.name}")
        info.apply()
    }

    companion object {
        private const val MANIFEST_FILE = "landscape.ywlj"
    }
}
