/*
 * Shows a landscape part as a sprite tree picked for the current season, loaded either from
 * bundled assets or from appdata downloads. A season change (applySeason), a renderer start, or an
 * attach while a reload is pending starts a load task. When the task finishes, applyLoadResult
 * swaps in the new tree and, if the part is attached, puts the tree's root under the sprite. While
 * no tree is shown, a SkyOvercastTint stub can cover the area below ground level. When a tree
 * attaches while the stub is present, fadeInLandscape raises the container's alpha and then
 * removes the stub. At most one load task is held at a time, tracked by seasonLoadTask and
 * loadingSeasonId together.
 */
package app.landscape.effects

import timer.CountdownTimer
import landscape.LandscapeView
import landscape.SpriteTreeDownloadTask
import core.Clock
import core.DebugFlags
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.DisplayContainer as DisplayObjectContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import crash.CrashReporter as Crashlytics
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.location.climate.SeasonMap

abstract class SpriteTreeSeasonBook(path: String) : SeasonalPart(path) {
    private var subfolder: String? = null
    private var spriteTree: SpriteTree? = null
    private var landscapeStub: SkyOvercastTint? = null
    private var seasonLoadTask: SpriteTreeLoadTask? = null
    /**
     * Set when a load starts and cleared in applyLoadResult. updateSeason compares it with the
     * current season so it does not restart a load already in flight.
     */
    private var loadingSeasonId: String? = null
    /**
     * Alpha written to the container, from 0 to 1, raised by the fade-in ticks.
     */
    private var seasonAlpha = 0f
    private var seasonFadeInTimer: CountdownTimer? = null
    // 1 - files in assets, 2 - files in appdata
    private var fileResidence = 1
    private var landscapePath: String? = null
    private var variant = 0
    /**
     * Set by the task's start signal and reset on finish. A finish without a recorded start only
     * logs a warning.
     */
    private var seasonLoadStarted = false

    /**
     * Set when the renderer starts while the part is detached. The next attach then reloads the
     * season instead of reusing the current tree.
     */
    private var pendingReload = false
    protected var spriteTreeAttached = false
    protected var stubEnabled = true
    private var fadeInEnabled = false

    private val visibilityListener = rs.lib.mp.event.EventListener<Any?> {
        if (attached) {
            startSeasonLoad()
        } else {
            pendingReload = true
        }
    }

    private val seasonStartListener = rs.lib.mp.event.EventListener<TaskEvent> { e -> onStart(e) }

    /**
     * A part that is already disposed reports an exception and does not ask the landscape to start
     * loading.
     */
    private fun onStart(e: Event) {
        seasonLoadStarted = true
        if (disposed) {
            Crashlytics.logBuilder.recordException(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
            return
        }
        landscape.startLoad()
    }

    /**
     * Stops any fade-in and removes the current container only if it is still a child of the
     * sprite. It then replaces the container with a fresh empty one, so hasSpriteTree still
     * returns true afterwards.
     */
    private fun detachSpriteTree() {
        spriteTreeAttached = false
        onSpriteTreeDetach()
        seasonFadeInTimer?.let {
            it.stop()
            it.onTick.removeListener(fadeInListener)
        }
        seasonFadeInTimer = null
        val c = container
        if (c != null) {
            val spriteContainer = sprite as DisplayObjectContainer
            if (c.parent == spriteContainer) {
                spriteContainer.removeChild(c)
            }
        }
        container = DisplayObjectContainer()
    }

    protected fun onSpriteTreeDetach() {
    }

    private fun removeLandscapeStub() {
        val spriteContainer = sprite as DisplayObjectContainer
        val stub = checkNotNull(landscapeStub)
        spriteContainer.removeChild(stub)
        stub.dispose()
        landscapeStub = null
    }

    /**
     * Throws if a stub already exists. The stub spans the full view width and starts one scaled
     * pixel above ground level. Example: groundLevel 500, scale 2 and view height 800 give y=498
     * and height 300.
     */
    private fun createLandscapeStub() {
        if (landscapeStub != null) {
            throw RuntimeException("landscapeStub is not null")
        }
        val s = SkyOvercastTint(landscapeView)
        val groundLevel = landscapeView.groundLevel()
        (sprite as DisplayObjectContainer).addChild(s)
        s.y = groundLevel - 1 * getGlobalScale()
        s.width = (landscapeView.getViewWidth().toFloat())
        s.height = (landscapeView.getViewHeight() - groundLevel)
        landscapeStub = s
    }

    private val fadeInListener: rs.lib.mp.event.EventListener<Event> = rs.lib.mp.event.EventListener<Event> { e -> onFadeInTick(e) }

    /**
     * Each tick adds elapsedTime()/600 to the alpha; a reading of 60 adds 0.1. Above 1 the alpha
     * is clamped, the timer is stopped and released, and the stub is removed.
     */
    private fun onFadeInTick(e: Event?) {
        val timer = checkNotNull(seasonFadeInTimer)
        val d = timer.elapsedTime() / 600f
        seasonAlpha = seasonAlpha + d
        if (seasonAlpha > 1) {
            seasonAlpha = 1f
            timer.stop()
            timer.onTick.removeListener(fadeInListener)
            seasonFadeInTimer = null
            if (landscapeStub != null) {
                removeLandscapeStub()
            }
        }
        applySeasonAlpha()
    }

    fun setSubfolder(subfolder: String?) {
        this.subfolder = subfolder
    }

    /**
     * Checks the container, not the loaded tree.
     */
    fun hasSpriteTree(): Boolean {
        return container != null
    }

    fun getSpriteChild(name: String?): DisplayObject? {
        check(attached) { "SeasonBook is not attached" }
        if (name == null) return null
        return checkNotNull(spriteTree()).getDisplayObject(name)
    }

    protected fun setSpriteTree(spriteTree: SpriteTree) {
        this.spriteTree = spriteTree
    }

    protected fun spriteTree(): SpriteTree? {
        return spriteTree
    }

    fun isFadeInEnabled(): Boolean {
        return fadeInEnabled
    }

    fun setFadeInEnabled(fadeInEnabled: Boolean) {
        this.fadeInEnabled = fadeInEnabled
    }

    /**
     * fileResidence selects the source, and any other value throws. The texture is kept only when
     * fade-in is enabled, because applyLoadResult then registers it with the landscape views. The
     * finish callback applies the result before it decrements the landscape's count of season load
     * requests.
     */
    private fun createSeasonLoadTask(renderer: MpPixiRenderer, seasonId: String): SpriteTreeLoadTask {
        val task = when (fileResidence) {
            1 -> {
                createAssetsLoadTask(renderer, seasonId)
            }
            2 -> {
                createAppdataLoadTask(renderer, seasonId)
            }
            else -> {
                throw IllegalStateException("Unexpected fileResidence=$fileResidence")
            }
        }
        task.keepTexture = this.fadeInEnabled
        task.onStartSignal.add(seasonStartListener)

        task.onFinishCallback = Task.Callback { e: TaskEvent ->
            if (!seasonLoadStarted) {
                Logger.warn("Season load start is not recorded, path=$path")
            }
            seasonLoadStarted = false
            applyLoadResult()
            landscape.decrementSeasonLoadRequests()
        }
        return task
    }

    /**
     * The task must be finished and must have been started. Both tracking fields are cleared
     * before the success check, so a failed or cancelled load leaves the previous tree and
     * seasonId in place. A tree that arrives after disposal is disposed at once.
     */
    private fun applyLoadResult() {
        val task = checkNotNull(seasonLoadTask)
        check(!task.isRunning) { "seasonLoadTask is running" }
        check(task.isStarted) { "seasonLoadTask was not started" }
        val loadedSeasonId = loadingSeasonId
        if (loadedSeasonId == null) {
            check(false) { "SeasonBook, loadingSeasonId is null, skipped, this=$this" }
        }
        task.onStartSignal.removeListener(this.seasonStartListener)
        task.onFinishCallback = null
        seasonLoadTask = null
        loadingSeasonId = null
        if (!task.isSuccess) return
        val spriteTree = checkNotNull(task.spriteTree)
        if (disposed) {
            spriteTree.dispose()
            return
        }
        this.seasonId = loadedSeasonId
        if (this.attached) {
            detachSpriteTree()
        }
        // The old tree is disposed only after its root has been detached, and then the new tree
        // replaces it.
        spriteTree()?.dispose()
        setSpriteTree(spriteTree)
        if (isFadeInEnabled()) {
            landscape.landscapeViews.addTexture(spriteTree.texture)
        }
        val info = landscape.requireInfo()
        if (spriteTree() != null) {
            if (this.attached) {
                attachSpriteTree()
            }
        } else {
            error("spriteTree is null, loadedSeasonId=$loadedSeasonId, landscape=${info.id}, task.error=${task.error}, task.isSuccess=${task.isSuccess}, task.isCancelled=${task.isCancelled}")
        }
    }

    private fun createAssetsLoadTask(renderer: MpPixiRenderer, seasonId: String): SpriteTreeLoadTask {
        val url = buildAssetsUrl(seasonId)
        return SpriteTreeDiskLoadTask(renderer, url, 4)
    }

    private fun createAppdataLoadTask(renderer: MpPixiRenderer, seasonId: String): SpriteTreeLoadTask {
        // Download URL and local directory both derive from landscapePath, which setLandscape sets
        // before this source is selected.
        val baseUrl = AppdataServer.LANDSCAPE_ROOT_URL + "/" + landscapePath
        val path = "$landscapePath/$seasonId"
        val relativePath = AppdataServer.buildRelativePathForLandscapeResource(path)
        val downloadsDirPath = "appdata/landscape/$landscapePath"
        val task = SpriteTreeDownloadTask(landscape, seasonId, variant, baseUrl, downloadsDirPath)
        task.quality = 12

        // count file usage
        task.onLoaded.addOnce(rs.lib.mp.event.EventListener<Any?> {
            recordSeasonFileUsage(relativePath)
        })

        task.onStartSignal.addOnce(rs.lib.mp.event.EventListener<Event> {
            landscape.addTask(task)
        })

        return task
    }

    /**
     * The text after the first slash must be a known season id; for "x/winter" that is "winter".
     * Otherwise the keys are logged and an exception is thrown, so only season files are marked.
     */
    private fun recordSeasonFileUsage(path: String) {
        val i = path.indexOf("/")
        check(i != -1) { "slash missing in path" }
        val seasonId = path.substring(i + 1)
        if (!SeasonMap.SEASONS.contains(seasonId)) {
            Crashlytics.logBuilder.apply {
                setKey("season", seasonId)
                setKey("filePath", path)
            }.run { throw IllegalStateException("File name is not a season") }
        }
        // 12 hours or 7 days
        val unusedMs = if (DebugFlags.isDebug) 43200000L else 604800000L
        YoModel.appdataRepo.markFileUsage(path, unusedMs)
    }

    private fun buildAssetsUrl(seasonId: String): String {
        var dir = landscape.localPath
        seasonName?.let {
            dir = it
        }
        if (subfolder != null) {
            dir += "/" + subfolder
        }
        return "assets://$dir/$seasonId"
    }

    /**
     * A load of the same season already in flight is left running. Otherwise that load is
     * cancelled, and a new one starts only if the season differs from the one already shown.
     */
    private fun updateSeason() {
        val seasonId = currentSeasonId()
        loadingSeasonId?.let {
            if (it == seasonId) return

            val task = checkNotNull(seasonLoadTask)
            task.cancel()
            seasonLoadTask = null
        }
        if (this.seasonId == seasonId) return
        val renderer = renderer
        check(seasonLoadTask == null) { "seasonLoadTask is not null, seasonId=$seasonId" }
        loadingSeasonId = seasonId
        val task = createSeasonLoadTask(renderer, seasonId)
        task.start()
        seasonLoadTask = task
    }

    override fun onInit() {
        renderer.onStart.add(visibilityListener)
    }

    override fun onDisposed() {
        renderer.onStart.removeListener(visibilityListener)
        seasonLoadTask?.apply {
            Logger.info("seasonLoadTask.isRunning()=${this.isRunning}")
            if (this.isRunning) {
                this.cancel()
            } else {
                this.onStartSignal.removeListener(this@SpriteTreeSeasonBook.seasonStartListener)
                this.onFinishCallback = null
            }
        }
        seasonLoadTask = null
        spriteTree?.dispose()
        spriteTree = null
        seasonFadeInTimer?.stop()
        seasonFadeInTimer?.onTick?.removeListener(fadeInListener)
        seasonFadeInTimer = null
        super.onDisposed()
    }

    /**
     * The task is created but not started here, and it is wrapped in a 2000 timeout; whoever
     * receives the returned task starts it. Like updateSeason, this requires that no load is held.
     */
    override fun createPreloadTask(): Task? {
        val renderer = renderer
        val seasonId = currentSeasonId()
        check(seasonLoadTask == null) { "seasonLoadTask is not null, seasonId=$seasonId" }
        loadingSeasonId = seasonId
        val task = createSeasonLoadTask(renderer, seasonId)
        seasonLoadTask = task
        val timeoutTask = TimeoutTask(2000, task)
        timeoutTask.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask")
        return timeoutTask
    }

    override fun applySeason() {
        updateSeason()
    }

    /**
     * A pending reload takes priority over the current tree. With no tree, only the stub is shown.
     * Otherwise the root must exist, the tree attaches, and updateSeason catches up if the season
     * changed while the part was detached.
     */
    override fun onAttachShallow() {
        if (pendingReload) {
            pendingReload = false
            startSeasonLoad()
            return
        }
        val spriteTree = spriteTree()
        if (spriteTree == null) {
            if (stubEnabled) {
                createLandscapeStub()
            }
            return
        }
        if (spriteTree.root == null) {
            throw IllegalStateException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=$seasonId, path=${path}")
        }
        attachSpriteTree()
        updateSeason()
    }

    /**
     * Unlike updateSeason, this always starts a fresh load, even for the season already shown. It
     * first detaches the tree, shows the stub if enabled, and cancels any running task.
     */
    private fun startSeasonLoad() {
        val renderer = renderer
        if (container != null) {
            detachSpriteTree()
        }
        if (landscapeStub == null && stubEnabled) {
            createLandscapeStub()
        }
        val seasonLoadTask = this.seasonLoadTask
        seasonLoadTask?.cancel()
        val seasonId = currentSeasonId()
        loadingSeasonId = seasonId
        val task = createSeasonLoadTask(renderer, seasonId)
        task.start()
        this.seasonLoadTask = task
    }

    override fun onDetachShallow() {
        if (landscapeStub != null) {
            removeLandscapeStub()
        }
        detachSpriteTree()
    }

    override fun onStart() {
        scheduleSeasonFileCheck()
    }

    /**
     * Nothing is scheduled when no season is shown. The deferred task skips marking if the part
     * has been disposed by the time it runs.
     */
    private fun scheduleSeasonFileCheck() {
        var seasonId: String = this.seasonId ?: return
        val path = landscapePath + "/" + seasonId
        val relativePath = AppdataServer.buildRelativePathForLandscapeResource(path)
        Clock.getScheduler().schedule {
            if (disposed) return@schedule
            recordSeasonFileUsage(relativePath)
        }
    }

    private fun applySeasonAlpha() {
        val container = checkNotNull(container)
        container.alpha = seasonAlpha
    }

    protected fun onSpriteTreeReady() {
    }

    /**
     * Switches the source to appdata downloads for this landscape's native path.
     */
    fun setLandscape(landscape: LandscapeView, variant: Int) {
        fileResidence = 2
        landscapePath = AppdataServer.resolveNativeLandscapePath(landscape.requireInfo().id)
        this.variant = variant
    }

    /**
     * When rendering is enabled the tree is shown at full alpha at once and the stub is dropped.
     * Otherwise the alpha restarts at 0 and a timer fades it in. An existing timer is reported but
     * still replaced.
     */
    fun fadeInLandscape() {
        val stage = checkNotNull(landscape.stage)
        if (stage.renderer.isRenderEnabled()) {
            if (landscapeStub != null) {
                removeLandscapeStub()
            }
            seasonAlpha = 1f
            applySeasonAlpha()
            return
        }
        seasonAlpha = 0f
        applySeasonAlpha()
        if (seasonFadeInTimer != null) {
            Crashlytics.logBuilder.recordException(IllegalStateException("seasonFadeInTimer != null"))
        }

        val timer = CountdownTimer(16)
        timer.onTick.add(fadeInListener)
        timer.start()
        seasonFadeInTimer = timer
    }

    /**
     * The tree's root becomes the container. A stub that is still present triggers the fade-in,
     * and onSpriteTreeReady runs last.
     */
    private fun attachSpriteTree() {
        spriteTreeAttached = true
        val spriteTree = checkNotNull(spriteTree())
        val root = checkNotNull(spriteTree.root)
        (sprite as DisplayObjectContainer).addChild(root)
        container = root
        if (landscapeStub != null) {
            fadeInLandscape()
        }
        onSpriteTreeReady()
    }
}
