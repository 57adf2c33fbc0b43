/*
 * Loads a landscape sprite tree from a zip, downloading the zip when needed, and exposes the
 * result through the SpriteTreeLoadTask base. doInit and doRetry each add a ThreadTask on the
 * main-thread controller whose builder creates a LoadTask. That task either waits on a pending
 * file-system task before starting the zip download or starts the download directly. When the zip
 * succeeds, it adds a SpriteTreeDiskLoadTask on the renderer's thread controller, and on success
 * it copies the parsed spriteTree into the outer task. Cancellation is linked both ways between
 * the outer task and its main-thread task. In beta builds, a static map keyed by zip URL reports
 * parallel loads of one file.
 */
package landscape

import core.Clock
import core.DebugFlags
import core.Logger
import crash.CrashReporter
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.file.LocalFile as Directory
import rs.lib.mp.file.FileSystemTaskCreator
import rs.lib.mp.file.HttpClientProvider
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask

class SpriteTreeDownloadTask(val landscape: LandscapeView, val fileName: String, private val variant: Int, dirUrl: String, dirPath: String): SpriteTreeLoadTask(landscape.renderer) {
    var onLoaded = Signal<Any?>();
    private var mainThreadTask: ThreadTask? = null
    var version = 0
    var quality: Int = 2
    /**
     * Built on first use, so version must be set before the first read, which is at the latest the
     * name set in doInit. With fileName "forest", variant 1 and version 3, the value is
     * dirUrl/forest_1.zip?3; a version of 0 drops the query.
     */
    private val zipUrl: String by lazy {
        val fileName = fileName + "_" + variant + ".zip"
        val path = "$dirUrl/$fileName"
        if (version != 0) "$path?$version" else path
    }
    private val localDir: Directory
    private var remoteDir: Directory?
    private var creationStack: RuntimeException? = null
    private var stageName: String? = null

    /**
     * Must run on the renderer's thread; in beta builds it records the creation stack and stage
     * name that duplicate-load reports use.
     */
    init {
        renderer.threadController.checkThread()
        val fs = HttpClientProvider
        localDir = Directory(fs.localRoot, dirPath)
        remoteDir = fs.remoteRoot?.let { Directory(it, dirPath) }
        if (DebugFlags.isBeta) {
            creationStack = RuntimeException()
            stageName = checkNotNull(renderer.stage).name

        }
        isUserCanRetryAfterError = true
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (DebugFlags.isBeta) {
            // Unregisters the URL so that a later load of the same zip is not reported as
            // parallel.
            pendingTasks.remove(zipUrl)
        }
        // Cancelling the outer task also stops a still-running main-thread task, and the reference
        // is cleared in every case.
        if (isCancelled) {
            val t = mainThreadTask
            if (t != null && t.isRunning) {
                Logger.log("Before mainThreadTask.cancel()")
                t.cancel()
            }
        }
        mainThreadTask = null
    }

    override fun doInit() {
        name = "SpriteTreeDownloadTask(), $zipUrl"
        val stage = checkNotNull(renderer.stage)
        if (DebugFlags.isBeta) {
            creationStack = RuntimeException()
            stageName = stage.name
            // Reports a task for the same zip that is still registered on this renderer
            val pending = pendingTasks.get(zipUrl)
            // The same zip on a different renderer is allowed; only matching renderer hash codes
            // are reported, and this newer task then replaces the map entry.
            if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
                val build = CrashReporter
                build.setString("stageName", stageName)
                build.setString("zipUrl", zipUrl)
                build.setBoolean("pending.finished", pending.isFinished)
                build.setBoolean("pending.cancelled()", pending.isCancelled)
                build.setString("pending.error", pending.error.toString())
                build.setLong("renderer.hash", renderer.hashCode().toLong())
                build.setLong("pending.renderer.hash", pending.renderer.hashCode().toLong())
                pending.creationStack?.let {
                    build.setString("pending.stack", Logger.formatStackTrace(it, true))
                }
                build.logException(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
            }
            pendingTasks.put(zipUrl, this)
        }

        val mainTask: ThreadTask = ThreadTask(Clock.mainThreadController(), LoadTaskFactory())
        mainTask.name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=$zipUrl"
        mainTask.onFinishCallback = object: Task.Callback {
            override fun onFinish(e: TaskEvent) {
                if (!isCancelled && mainTask.isCancelled) {
                    cancel()
                }
            }
        }
        add(mainTask)
        mainThreadTask = mainTask
    }

    override fun doRetry(manual: Boolean) {
        // Clears the previous error and builds a fresh main-thread task whose factory passes the
        // manual flag down to the zip download's setManual. Retrying while the old task still runs
        // throws.
        error = null
        val t = mainThreadTask

        if (t != null && t.isRunning) throw IllegalStateException("mainThreadTask is running.")
        val factory = LoadTaskFactory()
        factory.manual = manual
        val mainTask = ThreadTask(Clock.mainThreadController(), factory);
        mainTask.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=$zipUrl"
        mainTask.onFinishCallback = object: Task.Callback {
            override fun onFinish(e: TaskEvent) {
                // If the main-thread task was cancelled by itself, this task is cancelled too.
                if (!isCancelled && mainTask.isCancelled) {
                    cancel()
                }
            }
        }
        add(mainTask)
        mainThreadTask = mainTask
    }

    override fun toString(): String {
        return "${super.toString()}, zipUrl=$zipUrl"
    }

    companion object {
        private val pendingTasks = HashMap<String, SpriteTreeDownloadTask>()
    }

    private inner class LoadTaskFactory: TaskBuilder {
        var manual = false

        override fun build(): Task {
            return LoadTask(manual)
        }
    }

    private inner class LoadTask(private val manual: Boolean): CompositeTask() {

        /**
         * Runs when the zip download ends. A failed download adds no parse step, and a disposed
         * renderer turns the outcome into an error. Otherwise it parses the unpacked folder on the
         * renderer's thread, using the outer task's quality and keepTexture, and keeps the
         * ThreadTask in mainTask for doFinish.
         */
        private val zipListener = object : Task.Callback {
            override fun onFinish(e: TaskEvent) {
                val zipTask: LandscapeZipDownloadTask = e.task as LandscapeZipDownloadTask
                if (!zipTask.isSuccess) return
                if (renderer.isDisposed) {
                    errorFinish(RsError("error", "Error"))
                    return
                }
                val loadTask = ThreadTask(this@SpriteTreeDownloadTask.renderer.threadController,  object: TaskBuilder {
                    override fun build(): Task {
                        val task = SpriteTreeDiskLoadTask(this@SpriteTreeDownloadTask.renderer, zipTask.dir.path + "/" + zipTask.folderName, quality)
                        task.keepTexture = keepTexture
                        return task
                    }
                })
                add(loadTask)
                mainTask = loadTask
            }
        }

        private var mainTask: ThreadTask?= null

        override fun doInit() {
            name = "LoadTask(), fileName=$fileName"
            // A non-null pending task from FileSystemTaskCreator means the zip download starts
            // only from that task's finish callback.
            val fsTask: Task? = createFileLoadTask()

            if (fsTask != null) {
                add(fsTask)
                return
            }
            createZipDownload()
        }

        private fun createFileLoadTask(): Task? {
            val fileSystemTaskCreator = FileSystemTaskCreator
            val result = fileSystemTaskCreator.createPendingTask()
            if (result == null) return null;
            result.onFinishCallback = object : Task.Callback {
                override fun onFinish(e: TaskEvent) {
                    startZipDownload()
                }
            }
            return result
        }

        private fun createZipDownload() {
            val fileSystemTaskCreator = FileSystemTaskCreator
            // Registers this LoadTask with FileSystemTaskCreator before the download and asks the
            // zip task for fileName.png and fileName.bin.
            fileSystemTaskCreator.registerTask(this)
            val zipTask = LandscapeZipDownloadTask(landscape, fileName, variant)
            val fileNames = arrayOf(fileName+ ".png", fileName + ".bin")
            zipTask.fileNames = listOf(*fileNames)
            zipTask.setManual(manual)
            zipTask.onFinishCallback = zipListener
            add(zipTask)
        }

        private fun startZipDownload() {
            createZipDownload()

        }

        override fun doStart() {
            super.doStart()
            // onLoaded fires with null when loading starts, not when it ends.
            onLoaded.dispatch(null)
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isSuccess) {
                // On success the disk-load step is taken to have run, so mainTask is required
                // here; a null spriteTree despite success is reported, not thrown.
                val loadTask = checkNotNull(mainTask)
                val diskLoadTask = loadTask.task as SpriteTreeDiskLoadTask
                spriteTree = diskLoadTask.spriteTree
                if (spriteTree == null) {
                    val build = CrashReporter
                    build.setString("diskLoadTask.error", diskLoadTask.error?.toString())
                    build.setBoolean("diskLoadTask.isSuccess", diskLoadTask.isSuccess)
                    build.setBoolean("diskLoadTask.isStarted", diskLoadTask.isStarted)
                    build.logException(java.lang.IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            mainTask = null
        }
    }
}
