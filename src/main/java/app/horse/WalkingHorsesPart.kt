/*
 * Spawns animated animals that walk across configured areas, where role 0 draws from the horse
 * atlas and role 1 from the cow atlas. On attach it copies any loaded vector sources into
 * activeSources; if the horse source is missing, it arms a timer that requests one randomly chosen
 * role through requestSource, which starts or waits on that role's AtlasTask and builds the source
 * in loadAtlasSource. Spawning runs through createNextHorse and addHorsePart. After each spawn,
 * removal, visibility change or season update, updateWalkTimer decides whether walkTimer runs.
 * Winter removes all children and keeps the timer stopped, and detach unregisters both timer
 * listeners.
 */
package app.horse

import timer.CountdownTimer
import app.thunder.TimeDelta
import vector.VectorSourceFactory
import movieclip.MovieClipVectorSource
import landscape.LandscapePart
import core.DebugFlags
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.AtlasTask
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureScale
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskGroup
import sampling.RandomUtils
import random.Random2
import crash.CrashReporter as Crashlytics
import device.DeviceProfile

open class WalkingHorsesPart(name: String, path: String? = null) : LandscapePart(name, path) {
    /**
     * Divided by the per-texture clipScale in addHorsePart to give each horse its scaleFactor.
     */
    var scale = 1f
    /**
     * Must be assigned before any horse is created or the walk timer is evaluated, because
     * createNextHorse and updateWalkTimer both index it.
     */
    lateinit var areas: ArrayList<ViewSettings>
    /**
     * Its tick runs ignitePreloadListener, which requests the role stored in preloadRole by
     * onAttachShallow.
     */
    private val ignitePreloadTimer = CountdownTimer(1000L, 1)
    /**
     * Index 0 holds the horse atlas task and index 1 the cow task, filled in onInit and later
     * started on demand by requestSource.
     */
    private lateinit var horseAtlasTasks: Array<AtlasTask?>
    /**
     * Vector sources created from the loaded atlases, indexed by role.
     */
    private lateinit var horseSources: Array<MovieClipVectorSource?>
    /**
     * Counts role 1 spawns, and createNextHorse reads it to decide whether role 1 may be picked
     * again.
     */
    private var marfaCount = 0
    /**
     * Number of spawned horses of role 0.
     */
    private var millieCount = 0
    /**
     * Counts ready callbacks on the preload path, including null results from a failed atlas, so a
     * failed load still completes the group.
     */
    private var loadedRoleCount = 0
    private lateinit var rolesLoadedTask: TaskGroup
    /**
     * Only createPreloadTask hands this callback to both roles, so two calls complete
     * rolesLoadedTask.
     */
    private val roleLoadedCallback = object : MovieClipVectorSource.Callback {
        override fun onMovieClipVectorSourceReady(source: MovieClipVectorSource?) {
            loadedRoleCount ++
            if (loadedRoleCount == 2) {
                rolesLoadedTask.done()
            }
        }
    }

    /**
     * The area of children[0] is excluded when possible. The role is drawn at random, with the
     * horse role forced whenever role 1 is not allowed.
     */
    private fun createNextHorse(): WalkingHorsePart {
        var areaExcluded: ViewSettings? = null
        if (children.size != 0) {
            val lastHorse = children[0] as WalkingHorsePart
            areaExcluded = lastHorse.area
        }
        val i = RandomUtils.getRandomInt(0, areas.size - 1)
        var area = areas[i]
        // When the drawn area is the excluded one, it falls back to index 1 if i is 0, otherwise
        // to index 0. For example, i = 2 switches to area 0.
        if (areaExcluded != null && area === areaExcluded && areas.size > 1) {
            val other = if (i == 0) 1 else 0
            area = areas[other]
        }
        val hasMarxa = activeSources[0] != null
        val hasCow = activeSources[1] != null
        // A second cow is only allowed while exactly one has been spawned so far
        val canBeCow = if (marfaCount != 1) hasCow else false
        var role = if (hasMarxa) 0 else 1
        // With both sources and marfaCount 0, a roll below 0.5 gives role 1, and any other roll
        // gives role 0. With no horse source, the role is always 1.
        if (hasMarxa && (!(Random2.instance.nextFloat() < 0.5f) || !canBeCow)) {
            millieCount ++
        } else {
            marfaCount ++
            role = 1
        }
        val horse = addHorsePart(role, area)
        addChild(horse)
        // Later checks override earlier ones: the weekend branch wins over the 5% roll, which wins
        // over the second-horse case.
        var tint = 16777215
        if (role == 0) {
            horse.horseName = "Millie"
            if (millieCount == 2) {
                horse.horseName = "Franky"
                tint = 15066340
            }
            if (Random2.instance.nextFloat() < 0.05f) {
                horse.horseName = "Oilly"
                tint = 5592405
            }
            if (rsLibContext.moment.day.isWeekend()) {
                horse.horseName = "Billy"
                if (millieCount == 2) {
                    horse.horseName = "Washy"
                    tint = 15580810
                } else {
                    tint = 12554848
                }
            }
        }
        else if (role == 1) {
            horse.horseName = "Marfa"
        }
        horse.setColorTint(tint)
        return horse
    }

    private val areNotInWinter: Boolean
        get() {
            return rsLibContext.getLandscape().seasonId != "winter"
        }

    /**
     * These tasks are created but not started here, because requestSource starts them. Quality 240
     * or higher requests atlas scale 3, and lower quality passes -1.
     */
    private fun createAtlasTasks() {
        val scale = if (DeviceProfile.graphicsQuality >= 240) 3 else -1

        horseAtlasTasks = arrayOfNulls(2)

        horseSources = arrayOfNulls(2)

        val horseAtlasTask = AtlasTask(renderer, "landscape/share/animal/horse", 2)
        horseAtlasTask.scale = scale
        horseAtlasTasks[0] = horseAtlasTask

        val cowAtlasTask = AtlasTask(renderer, "landscape/share/animal/cow", 2)
        cowAtlasTask.scale = scale
        horseAtlasTasks[1] = cowAtlasTask
    }

    private fun spawnInitialHorses() {
        if (activeSources[0] != null) {
            areas.size
        }
        for (i in 0 until 1) {
            val horse = createNextHorse()
            horse.walkIn()
        }
    }

    /**
     * Pops from the last child and releases the source that addHorsePart acquired from. The loop
     * runs until children is empty, so each dispose2 call has to take its part out of children.
     */
    private fun removeAllHorses() {
        val hasSource = activeSources[0] != null || activeSources[1] != null
        if (!hasSource) return
        while (children.size != 0) {
            val horse = children[children.size - 1] as WalkingHorsePart
            val role = horse.horse.getRole()
            checkNotNull(activeSources[role]).release()
            horse.dispose2()
        }
    }

    /**
     * Creates the vector source for the role once the atlas task delivers its atlas.
     */
    private fun loadAtlasSource(i: Int, horseAtlasTask: AtlasTask, callback: MovieClipVectorSource.Callback) {
        // A null atlas is reported without being cached. A success is cached in horseSources, so
        // later requestSource calls answer at once.
        horseAtlasTask.requestAtlas(object : AtlasTask.Listener {
            override fun onLoaded(atlas: TextureAtlas?) {
                if (atlas == null) {
                    callback.onMovieClipVectorSourceReady(null)
                } else {
                    horseSources[i] = VectorSourceFactory.instance.create(i, atlas)
                    callback.onMovieClipVectorSourceReady(horseSources[i])
                }

            }
        })
    }

    /**
     * Reached through matchesName("q"), and it skips the winter, playing and count checks that
     * gate the walk timer.
     */
    private fun tapHorse() {
        val part = createNextHorse()

        part.placeAtRandomSide()
        part.showMessage()
    }

    private fun spawnHorse() {
        val part = createNextHorse()
        part.walkIn()
    }

    /**
     * Only in winter are all horses removed. The timer is re-evaluated in every season.
     */
    private fun updateHorses() {
        if (!areNotInWinter) {
            removeAllHorses()
        }
        updateWalkTimer()
    }

    /**
     * Place walking horse timer that spawns next horse after some time.
     */
    private fun  updateWalkTimer() {
        val hasAtLeastSource = activeSources[0] != null

        // Only role 0 counts here. For example, a single area whose visible differs from enabled
        // allows one horse at a time.
        val maxHorsesAtScreen = when {
            !hasAtLeastSource -> 1
            areas.size == 1 && areas[0].visible != areas[0].enabled -> 1
            else -> 2
        }
        val shouldRun = when {
            !isPlaying -> false
            !hasRoleSources() -> false
            !areNotInWinter  -> false
            children.size >= maxHorsesAtScreen -> false
            else -> true
        }
        // Nothing is done when the timer's running state already matches, so a pending delay is
        // not restarted.
        if (shouldRun == walkTimer.isRunning()) return
        if (!shouldRun) {
            walkTimer.stop()
            return
        }
        // With a horse already on screen, a random value such as 25.5 becomes 25500 ms.
        val delay = if (children.size > 0) (RandomUtils.getRandomNumber(10f, 60f) * 1000f).toLong() else 1000L

        // In static mode the method returns before starting, so the timer stays stopped.
        if (DebugFlags.isStaticMode) return

        walkTimer.setDelay(delay)
        walkTimer.reset()
        walkTimer.start()
    }

    /**
     * Hidden parts stop the timer from ticking. Becoming visible re-evaluates the timer, since
     * children or sources may have changed meanwhile.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        walkTimer.setTicking(isVisible)
        if (isVisible) {
              updateWalkTimer()
          }
    }

    override fun onInit() {
        createAtlasTasks()
    }

    override fun matchesName(name: String): Boolean {
        return when (name) {
            "q" -> {
                tapHorse()
                true
            }
            else -> false
        }
    }

    /**
     * Creates a walking horse part for the given role in the given area.
     */
    fun addHorsePart(i: Int, area: ViewSettings): WalkingHorsePart {
        // At least one source must exist, but checkNotNull still throws if the requested role's
        // own source is missing.
        if (activeSources[0] == null && activeSources[1] == null) {
            throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")
        }

        val source = checkNotNull(activeSources[i])
        val horseSource = source.acquire()
        // The name uses the child count before createNextHorse adds this part, so the first horse
        // is "horse1".
        val horsePart = WalkingHorsePart(this, area, i, horseSource, "horse" + (children.size + 1))
        horsePart.appliedPseudoZ = appliedPseudoZ

        // Normalize the clip scale by the resolution of the first frame's texture
        var clipScale = 1f
        val frame0 = horseSource[0].getFrames()[0]
        val bitmap = frame0.getTexture().getResolutionId()
        // If the first frame's scale is 2 and scale 1 maps to 1, then clipScale is 2 and
        // scaleFactor becomes scale / 2.
        if (bitmap != -1) {
            val bitmapWidth = TextureScale.instance.getScale(bitmap)
            clipScale = bitmapWidth.toFloat() / TextureScale.instance.getScale(1)
        }
        val child = horsePart.horse

        horsePart.scaleFactor = scale / clipScale

        val globalScale = globalScale
        child.worldY = area.offsetY * globalScale
        area.getActor()
        return horsePart
    }

    /**
     * Unfinished tasks are cancelled. Atlases are disposed only for successful tasks, and each
     * built vector source is disposed separately.
     */
    override fun onDispose() {
        for (i in 0 until horseAtlasTasks.size) {
            val atlasTask = horseAtlasTasks[i] ?: continue
            if (!atlasTask.isFinished()) atlasTask.cancel()
            if (atlasTask.isSuccess()) {
                atlasTask.getAtlas().dispose()
            }
        }
        for (i in 0 until 2) {
            horseSources[i]?.dispose()
        }
    }

    /**
     * Only full or season changes reach updateHorses, and nothing happens until some role source
     * exists.
     */
    override fun onUpdate(delta: TimeDelta) {
        if (!hasRoleSources()) return

        if (!delta.all && !delta.season) return
        updateHorses()
    }

    /**
     * Disposing lowers the child count, so the timer is re-evaluated and can start again when it
     * was stopped at the on-screen limit.
     */
    fun removeHorsePart(part: WalkingHorsePart) {
        part.dispose2()
        updateWalkTimer()
    }

    /**
     * Returns the loaded vector source for the role, if any.
     */
     fun getSource(horse: Int): MovieClipVectorSource? {
        return horseSources[horse]
    }

    /**
     * There are three paths: a cached source answers at once, a finished task builds it now, and
     * any other task is subscribed to and started if it is idle. A null task returns without
     * calling back.
     */
    fun requestSource(i: Int, callback: MovieClipVectorSource.Callback) {
        if (horseSources[i] == null) {
            val atlasTask = horseAtlasTasks[i]
            if (atlasTask == null) {
                return
            }
            if (atlasTask.isFinished()) {
                loadAtlasSource(i, atlasTask, callback)
            } else {
                // The listener removes itself so that a later finish of the same task does not
                // build the source again.
                atlasTask.onFinishSignal.add(object : EventListener<Event> {
                    override fun onEvent(event: Event) {
                        atlasTask.onFinishSignal.remove(this)
                        loadAtlasSource(i, atlasTask, callback)
                    }
                })
                if (!atlasTask.isRunning()) {
                    atlasTask.start()
                }
            }
        } else {
            callback.onMovieClipVectorSourceReady(horseSources[i])
        }
    }

    /**
     * -1 means no preload is pending. It is set in onAttachShallow and cleared once the source
     * arrives.
     */
    private var preloadRole = -1

    private val ignitePreloadListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (preloadRole == -1) {
                Logger.warning("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
                return
            }
            requestSource(preloadRole, sourceReadyCallback)
        }
    }

    /**
     * Stores the preloaded source in its role and refreshes the walk timer.
     */
    private val sourceReadyCallback = object : MovieClipVectorSource.Callback {
        override fun onMovieClipVectorSourceReady(value: MovieClipVectorSource?) {
            // Results arriving after detach or with a null source are dropped, and preloadRole
            // stays set.
            if (!attached) return
            if (value == null) return
            if (preloadRole == -1) {
                Logger.warning("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                return
            }
            // Storing the source makes hasRoleSources true, so updateWalkTimer can start spawning.
            activeSources[preloadRole] = value
            preloadRole = -1
            if (areNotInWinter) {
                updateWalkTimer()
            }
        }
    }

    override fun onAttachShallow() {
        // The preload runs only when the horse source is missing, yet the role is drawn at random,
        // so it may fetch the cow instead.
        val role = if (Random2.instance.nextFloat() < 0.5f) 0 else 1
        activeSources[0] = getSource(0)
        activeSources[1] = getSource(1)
        if (activeSources[0] == null) {
            if (role == -1) Crashlytics.instance.logException(IllegalStateException("role is -1"))
            preloadRole = role
            ignitePreloadTimer.onTick.add(ignitePreloadListener)
            ignitePreloadTimer.start()
        }
        // Initial horses appear only when sources were already loaded. Otherwise the first spawn
        // waits for sourceReadyCallback and walkTimer.
        if (areNotInWinter && hasRoleSources() && !DebugFlags.isStaticMode) {
            spawnInitialHorses()
        }
        // This registration is paired with the removal in onDetachShallow, so every attach must be
        // matched by a detach.
        walkTimer.onTick.add(walkTimerListener)
        updateWalkTimer()
    }

    override fun onDetachShallow() {
        removeAllHorses()
        ignitePreloadTimer.onTick.remove(ignitePreloadListener)
        ignitePreloadTimer.stop()
        walkTimer.onTick.remove(walkTimerListener)
        walkTimer.stop()
    }

    private fun hasRoleSources() = activeSources[0] != null || activeSources[1] != null

    /**
     * Sources for the horse (0) and cow (1) roles; null until loaded.
     */
    private val activeSources = arrayOfNulls<MovieClipVectorSource>(2)
    /**
     * Spawns the next horse: after 1s when none is walking, otherwise after 10 to 60s.
     */
    private val walkTimer = CountdownTimer(1000L, 1)
    /**
     * Spawns first and then re-evaluates, so the higher child count either stops the timer or
     * re-arms it with a 10 to 60 s delay.
     */
    private val walkTimerListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (DebugFlags.isStaticMode) return
            spawnHorse()
            updateWalkTimer()
        }
    }

    /**
     * Defines pseudo z-index of horse player part.
     */
    init {
        appliedPseudoZ = 1000f
    }

    /**
     * A group is returned only in static or preload mode, and it completes after both roles have
     * called roleLoadedCallback.
     */
    override fun createPreloadTask(): Task? {
        if (!DebugFlags.isStaticMode && !DebugFlags.isPreloadMode) return null
        rolesLoadedTask = TaskGroup()
        requestSource(0, roleLoadedCallback)
        requestSource(1, roleLoadedCallback)
        return rolesLoadedTask
    }
}
