package scene

import landscape.LandscapeView
import landscape.SpriteTreeDownloadTask
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.task.CompositeTask

/**
 * Loads a landscape's sprite tree [fileName] (variant [variant]) from the folder [dirUrl] of the
 * landscape server, kept in [dirPath] on the device (see [SpriteTreeDownloadTask]); [spriteTree]
 * is the result once it succeeded. The thread count and batch size are the download's limits.
 */
class SpriteLoadTask(landscape: LandscapeView, fileName: String, variant: Int, dirUrl: String, dirPath: String) : CompositeTask() {
    private val download = SpriteTreeDownloadTask(landscape, fileName, variant, dirUrl, dirPath)

    private var threadCount = 1
    private var batchSize = 1

    init {
        name = "SpriteLoadTask, $fileName"
        add(download)
    }

    val spriteTree: SpriteTree
        get() = checkNotNull(download.spriteTree) { "SpriteLoadTask, no sprite tree, name=$name" }

    fun setThreadCount(value: Int) {
        threadCount = value
    }

    fun setBatchSize(value: Int) {
        batchSize = value
    }
}
