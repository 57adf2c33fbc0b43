/*
 * Preloads a photo landscape and keeps its cached metadata up to date. onPreload builds a
 * composite load task, wrapped in a 2000 ms timeout, whose ThreadTask builds createMainTask on the
 * clock thread. That main task first deletes the cached files if a re-download is pending, then
 * loads the manifest. Once the manifest loads, remote landscapes get their file expiry extended
 * and possibly a server version check, and the info is saved. When the main task succeeds, a fresh
 * LandscapeInfo is synced and the loader's view preloads are added to the same preloadTask, so
 * preloadTask must be set before those callbacks run.
 */
package app.landscape.photo

import analytics.Analytics
import crash.CrashReporter
import core.Clock
import core.DebugFlags
import core.Logger
import landscape.LandscapeDeleteTask
import landscape.LandscapeView
import landscape.RemoteLandscapeTask
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask
import rs.lib.mp.task.TimeoutTask
import time.TimeUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer

class PhotoLandscape(val uri: String?) : LandscapeView() {
    /** The landscape's top part: the view it shows. */
    class RootPart(val view: landscape.LandscapeView3)

    /**
     * Each read wraps requireModel() in a new RootPart; nothing is cached.
     */
    val rootPart: RootPart
        get() = RootPart(requireModel())

    val loader = LandscapeViewController()
    /**
     * Becomes true only in loadFinishListener; PhotoLandscapeView.createPreloadTask throws while
     * it is still false.
     */
    var manifestLoaded = false
        private set

    /**
     * Later callbacks add the sync task and the view preloads into this task, and doDispose
     * cancels it if it has not finished.
     */
    private var preloadTask: CompositeTask? = null

    /**
     * Assigned in loadFinishListener before its sync task is started, so preloadFinishListener can
     * read it.
     */
    private lateinit var glInfo: LandscapeInfo

    init {
        controller.addChild2(loader)
    }

    private fun createMainTask(): CompositeTask {

        val clock = Clock.thread()
        // The builder runs on Clock.thread() through the ThreadTask in onPreload, and this asserts
        // that it does.
        clock.assertThread()
        val mainTask = CompositeTask()
        mainTask.setName("PhotoLandscape.mainTask()")
        // create LandscapeInfo if missing
        val infoCollection = LandscapeInfoCollection
        val uri = uri.toString()
        // A missing entry is created and put into the collection, so the manifest callback's later
        // lookup by id can find it.
        var info = infoCollection.getOrNull(uri) ?: LandscapeInfo(uri).also { infoCollection.put(it) }
        val isRedownloadPending = info.isRedownloadPending
        // The flag is cleared only once there is nothing left to delete: right away when no cache
        // directory exists, otherwise by RedownloadListener after the delete succeeds.
        if (isRedownloadPending) {
            // check for directory existence
            val resolver = LandscapeServer
            val landscapeId = resolver.parseShortId(uri)
            val landscapePath = resolver.resolveCachePath(landscapeId)
            val cacheDirFile = LocalFile(landscapePath)
            val dirExists = cacheDirFile.exists()
            if (dirExists) {
                val deleteTask = LandscapeDeleteTask(uri)
                // Added as "successive" ahead of the manifest load, so the old files are gone
                // before the manifest is read.
                mainTask.add(deleteTask, false, "successive")
                val listener = RedownloadListener(deleteTask, info)
                deleteTask.onFinishSignal.addListener(listener)
            } else {
                info.isRedownloadPending = false
                info.apply()
                infoCollection.apply()
            }
        }
        val manifestLoadTask = LandscapeManifestLoadTask(uri)
        // Runs only after the manifest task finishes; this callback does not stop the main task.
        manifestLoadTask.onFinishCallback = manifestLoadFinishListener
        mainTask.add(manifestLoadTask, false, "successive")
        return mainTask
    }

    private val manifestLoadFinishListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val loadTask = event.task as LandscapeManifestLoadTask
            // A failed load, or a landscape disposed in the meantime, leaves the info unchanged.
            if (!loadTask.isSuccess) return
            if (isDisposed) return
            var info = LandscapeInfoCollection.getOrNull(loadTask.landscapeId)
            // An id with no info is reported with the url and the id, and the callback stops
            // without saving anything.
            if (info == null) {
                CrashReporter.let {
                    it.put("url", uri.toString())
                    it.put("loadTask.getLandscapeId()", loadTask.landscapeId)
                    it.logException(IllegalStateException("info is null"))
                }
                return
            }
            val infoId = checkNotNull(info.id)
            // Only remote landscapes are touched; apply() on the info and then on the collection
            // saves the new expiry and check timestamp.
            if (LandscapeInfo.isRemote(infoId)) {
                extendFilesExpiration(info)
                checkServerVersion(info)
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }
    }

    /**
     * Extends files expiration time by a week
     */
    private fun extendFilesExpiration(info: LandscapeInfo) {
        info.filesExpirationGmt
        info.id
        // 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, counted from server time now rather than from
        // the old expiry.
        info.filesExpirationGmt = TimeUtils.serverNow() + 1000L * 60 * 60 * 24 * 7
    }
    /**
     * Starts a server version check for a remote landscape,
     * at most once a day (once a minute in debug mode)
     */
    private fun checkServerVersion(info: LandscapeInfo) {
        val id = info.id
        val now = TimeUtils.serverNow()
        val lastCheckTime = info.serverVersionCheckTimestamp
        if (!LandscapeInfo.isRemote(id)) {
            return
        }
        // With a last check at T and debug off, a run at T + 86,400,000 is still too early because
        // the test is <=, while T + 86,400,001 goes ahead; an unset timestamp always goes ahead.
        if (!TimeUtils.isUnset(lastCheckTime) && now <= lastCheckTime + (if (DebugFlags.isDebug) 60000L else 86400000L)) {
            // too early to check
            return
        }
        Logger.info("CheckLandscapeServerVersion for $id")
        Analytics.logEvent("check_photo_server_version", null)
        // The time is stored before the request starts, so a failed request still waits a full
        // interval; the caller's apply() saves it.
        info.serverVersionCheckTimestamp = now
        val landscapeGetTask = RemoteLandscapeTask(id)
        // The task is started here and no reference to it is kept, so nothing waits for its
        // result.
        landscapeGetTask.start()
    }

    private val loadFinishListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            if (!event.task.isSuccess) return
            manifestLoaded = true
            // Built fresh from the uri rather than taken from the collection; its sync task brings
            // it up to date with the stored info.
            glInfo = LandscapeInfo(uri.toString())
            var syncTask = glInfo.syncToMainInfo()
            syncTask.onFinishCallback = preloadFinishListener
            // Adding to preloadTask keeps the overall preload open until the sync has finished.
            checkNotNull(preloadTask).add(syncTask)
        }
    }

    private val preloadFinishListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            if (!event.task.isSuccess) return
            // check throws IllegalStateException if either the landscape or its default view still
            // has no manifest after the sync.
            check(glInfo.hasManifest)
            check(glInfo.defaultView.hasManifest) { "glInfo.defaultView Manifest missing" }
            info = glInfo
            localPath = glInfo.localPath
            val preloadTask = checkNotNull(preloadTask)
            // The loader adds its view preloads to the same task, so they count toward the preload
            // and are cancelled with it.
            loader.preloadViews(preloadTask)
        }
    }

    override fun doDispose() {
        preloadTask?.let {
            // Only a running task is cancelled, and clearing the field means a second dispose has
            // nothing to cancel.
            if (!it.isFinished) {
                it.cancel()
            }
            preloadTask = null
        }
        super.doDispose()
    }

    override fun doInit() {
        loader.init2()
    }

    override fun onPreload(parent: CompositeTask) {
        val myLoadTask = CompositeTask()
        // createMainTask is built lazily by the ThreadTask on Clock.thread() rather than on the
        // caller's thread.
        val mainTask = ThreadTask(Clock.thread(), object : TaskBuilder {
            override fun build(): Task = createMainTask()
        })
        mainTask.onFinishCallback = loadFinishListener
        myLoadTask.add(mainTask)
        myLoadTask.setName("PhotoLandscape.myLoadTask, uri=" + uri)
        // register the load task with the landscape once it starts
        myLoadTask.onStartSignal.addListener(object : EventListener<Any?> {
            fun onStartEvent(event: Event) {
                addTask(myLoadTask)
            }

            override fun onEvent(value: Any?) {
                onStartEvent(value as Event)
            }
        })
        // The whole load sits under a 2000 ms TimeoutTask and runs in sequence with the parent's
        // other children.
        val wrapperTask = TimeoutTask(2000L, myLoadTask)
        parent.add(wrapperTask, false, "successive")
        // This name replaces the one set above.
        myLoadTask.setName("PhotoLandscape.myPreloadTask, uri=" + uri)
        // Must be set before the main task finishes, because loadFinishListener and
        // preloadFinishListener read it with checkNotNull.
        preloadTask = myLoadTask
    }

    override fun toString(): String {
        // The manifest name is preferred, then the uri, then the default object text.
        val info = this.info
        if (info != null && info.manifest.name != null) {
            return info.manifest.name!!
        }
        return if (uri != null) uri.toString() else super.toString()
    }

    /**
     * Clears the pending re-download flag once the delete task succeeds
     */
    class RedownloadListener(val task: LandscapeDeleteTask, val info: LandscapeInfo) : EventListener<Any?> {
        fun onRedownloadFinish(event: Event) {
            // A failed delete leaves the flag set, so the next createMainTask tries the deletion
            // again if the directory is still there.
            if (task.isSuccess) {
                info.isRedownloadPending = false
                info.apply()
                LandscapeInfoCollection.apply()
            }
        }

        override fun onEvent(value: Any?) {
            onRedownloadFinish(value as Event)
        }
    }

    companion object
}
