/*
 * Switches a landscape between a default photo view and an optional night photo view, crossfading
 * between them as the sun moves. preloadViews must run first. It builds the default view, builds
 * the night view when the sun is low and the landscape lists one, and adds their preload tasks to
 * the caller's composite task. After that, day or hour changes, reattaching and the night preload
 * listener all call updateNightView, which picks the target view and hands it to setFadeTarget. A
 * running fade lives in fadingView, fadeDisplay, fadeAlpha and fadeTimeLeft, and fadeTickListener
 * advances it each stage tick until clearFade resets it.
 */
package app.landscape.photo

import crash.CrashReporter as Crashlytics
import blank.BlankView
import core.Logger
import landscape.LandscapePart
import landscape.LandscapeView3
import math.MathUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.ScreenTextureObject
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskGroup
import app.thunder.TimeDelta
import yo.lib.mp.model.landscape.LandscapeViewInfo

class LandscapeViewController : LandscapePart() {

    /**
     * Set by preloadViews and cleared on dispose; while it is null, onUpdate and onAttachShallow
     * do nothing.
     */
    var defaultView: LandscapeView3? = null
        private set
    /**
     * Created by preloadViews or later by updateNightView, and kept after being hidden so a later
     * night can reuse it.
     */
    private var nightView: PhotoLandscapeView? = null
    /**
     * Pending night preload. While it is non-null, updateNightView returns early, so only one
     * listener is attached; the listener clears it when the task finishes.
     */
    private var nightViewLoadTask: Task? = null

    /**
     * Fade speed, derived from the sun elevation.
     */
    private var nightFactor = 0f

    private var fadingView: LandscapeView3? = null
    private var fadeDisplay: ScreenTextureObject? = null
    /**
     * Direction of the running fade: true fades the night view in, false fades it out.
     */
    private var fadeVisible = false
    /**
     * Opacity of the captured night view, held between 0 and 1 by the tick listener. clearFade
     * does not reset it, so a new fade starts where the last one ended.
     */
    private var fadeAlpha = 0f
    /**
     * Delay before alpha starts changing, counted down by the ticker delta.
     */
    private var fadeTimeLeft: Long = 0

    override fun onInit() {
        landscape.setModel(BlankView(landscape))
    }

    override fun onUpdate(delta: TimeDelta) {
        if (defaultView == null) return
        // The night view choice is only re-evaluated when the hour or day rolls over, not on every
        // update.
        if (delta.dayChanged || delta.hourChanged) {
            updateNightView()
        }
    }

    /**
     * Creates the default view and, if available, the night view.
     * Adds the views preloading task to the given `landscapePreloadTask`.
     * @param landscapePreloadTask
     */
    fun preloadViews(landscapePreloadTask: CompositeTask) {
        val landscape = landscape
        val viewsPreloadTask = TaskGroup()
        viewsPreloadTask.name = "viewsPreloadTask"
        // Runs once after all view preloads finish. A failed group leaves in place the view chosen
        // by showView below.
        viewsPreloadTask.onFinishSignal.add {
            if (!viewsPreloadTask.isSuccess) return@add

            // if the controller is disposed while viewPreloadTask is running, do nothing
            if (isDisposed) return@add
            updateNightView()
        }
        val info = landscape.info ?: error("Required value was null.")
        // Fails fast when the landscape or its default view has no manifest, recording the view
        // count for the crash report first.
        check(info.hasManifest)
        val defaultViewInfo = info.defaultView
        if (!defaultViewInfo.hasManifest) {
            Crashlytics.logBuilder.setInt("viewCount", info.views.size)
            error("Manifest missing")
        }
        val defaultView = PhotoLandscapeView(landscape, defaultViewInfo)
        defaultView.debugName = "view.default"
        // a server landscape's view downloads its photo from the landscape server
        defaultView.setLoadAllowed(true)
        // Quality level 4 turns on low quality for the default view only.
        defaultView.setLowQuality(context.quality == 4)

        defaultView.init2()
        // add default view preloading
        val preloadDef = defaultView.requestPreloadTask()
        preloadDef?.let { viewsPreloadTask.add(it) }

        this.defaultView = defaultView

        val nightViewInfo = findNightViewInfo()
        // The night view is created here only if the sun is already below
        // MIN_SUN_ELEVATION_TO_LOAD_NIGHT at preload time; otherwise updateNightView creates it
        // later.
        if ((nightViewInfo != null) && (LandscapeViewInfo.ID_NIGHT == nightViewInfo.id)) {
            val nightView = PhotoLandscapeView(landscape, nightViewInfo)
            nightView.setLoadAllowed(true)
            this.nightView = nightView
            nightView.debugName = "view.${nightViewInfo.id}"
            nightView.init2()
            // add night view preloading
            val preloadNight = nightView.requestPreloadTask()
            preloadNight?.let { viewsPreloadTask.add(it) }

            // When the landscape starts at night, the night view becomes the model at once, with
            // no fade.
            showView(nightView)
        } else {
            showView(defaultView)
        }
        // Added after both views are created, so the outer task waits for both preloads.
        landscapePreloadTask.add(viewsPreloadTask)
    }

    /**
     * Clears the running fade and removes the night view from the views.
     */
    private fun hideNightView() {
        val l = landscape
        clearFade()
        // Requires an existing night view; onDisposed calls this only while a fade is running.
        val nightView = nightView ?: throw NullPointerException("nightView is null")
        val child = nightView
        l.views.removeChild2(child)
    }

    private fun findNightViewInfo(): LandscapeViewInfo? {
        // Returns null when the sun is at or above 1.5 or the landscape has no night view.
        return if (context.model.sunMoonState.sun.elevation < MIN_SUN_ELEVATION_TO_LOAD_NIGHT) {
            (landscape.info ?: error("Required value was null.")).findViewById(LandscapeViewInfo.ID_NIGHT)
        } else null
    }

    private fun clearFade() {
        val d = fadeDisplay
        if (d != null) {
            val parent = d.parent
            if (!d.isDisposed) {
                d.removeScreenContent()
                if (parent != null) {
                    parent.removeChild(d)
                }
                if (parent != null) {
                    parent.removeChild(d.textureSprite)
                }
            }
        }
        fadeDisplay = null
        fadingView = null
        // Stops fadeTickListener, which would otherwise fail on the now-null fadeDisplay.
        context.stage.ticker.tickSignal.remove(fadeTickListener)
    }

    /**
     * Stages a fade of view toward visible after delay, or switches the model at once. Only the
     * night view may be passed; the default view throws.
     */
    private fun setFadeTarget(view: LandscapeView3, delay: Long, visible: Boolean) {
        val currentFadingView = fadingView
        // Ignores a request matching the running fade's direction. When no fade is running, it
        // also ignores a request whose target matches whether the night view already has a parent,
        // e.g. asking to show a night view already in the views.
        if (currentFadingView != null && fadeVisible == visible) return
        if (currentFadingView == null) {
            val nightView = nightView
            if (visible == (nightView?.parent != null)) return
        }
        if (view.parent == null && view.attached) {
            Crashlytics.logBuilder.setBool("fadingView.isDisposed", view.isDisposed)
            Crashlytics.logBuilder.recordException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
        }
        val landscape = landscape
        val defView: LandscapeView3 = defaultView ?: throw NullPointerException("defaultView is null")
        if (defView == view) {
            throw IllegalStateException("Default view fade is not supported")
        }
        val rsStage = landscape.requireStage()
        // When the renderer reports rendering disabled, the fade is staged on the stage ticker;
        // otherwise the view switches below right away and a render is requested.
        if (!rsStage.renderer.isRenderEnabled()) {
            fadeTimeLeft = delay
            fadeVisible = visible
            // A later call during a fade only updates delay and direction; a different view
            // throws.
            if (fadingView == null) {
                fadingView = view
                val views = landscape.views
                // Both views must be in the views container for the crossfade, so the default view
                // is added first and the fading view after it.
                if (defView.parent == null) {
                    if (view.parent != null) {
                        Logger.debug("before removing fadingView")
                        views.removeChild2(view)
                    }
                    views.addChild2(defView)
                }
                if (view.parent == null) {
                    if (view.attached) {
                        Crashlytics.logBuilder.setBool("fadingView.isDisposed", view.isDisposed)
                        Crashlytics.logBuilder.recordException(IllegalStateException("fadingView.isAttached, while its parent is null"))
                        return
                    }
                    views.addChild2(view)
                }
                if (!view.attached) {
                    Crashlytics.logBuilder.setBool("fadingView.hasParent", (view.parent != null))
                    Crashlytics.logBuilder.setString("fadingView.name", view.debugName)
                    Crashlytics.logBuilder.setBool("fadingView.isPreloaded", view.isPreloadDone())
                    throw IllegalStateException("fadingView is detached")
                }
                // Captures the fading view's sprite into a screen texture whose textureSprite sits
                // in the views container with fadeAlpha as its opacity.
                val s = ScreenTextureObject().apply {
                    name = "fadeDisplay, fadingView.name=${view.debugName}"
                    disposeOnRemove = true
                }
                views.getContainer().addChild(s)
                if (!view.attached) {
                    throw IllegalStateException("fadingView is detached")
                }
                val sprite = view.sprite ?: error("fadingView.getDob() is null")
                s.screenContent = sprite

                // position container
                val point = Point2()
                // Converts the sprite origin to global coordinates and moves the texture up by
                // that y, e.g. a global y of 120 gives textureSprite.y = -120.
                sprite.localToGlobal(point, point)
                s.textureSprite.y = -point.y
                views.getContainer().addChild(s.textureSprite)
                s.textureSprite.alpha = fadeAlpha

                fadeDisplay = s
                context.stage.ticker.tickSignal.add(fadeTickListener)
            } else if (fadingView != view) {
                throw IllegalStateException("fadingView is not null")
            }
            return
        }
        if (visible) {
            showView(view)
        } else {
            showView(defView)
        }
        rsStage.renderer.requestRender()
    }

    /**
     * Advances the staged fade by one tick. While fadeTimeLeft is positive it only counts down,
     * and the tick that reaches 0 still returns, so alpha first moves on the next tick. Alpha then
     * moves by delta times nightFactor: with delta 16 and nightFactor 0.001 it rises 0.016 per
     * tick and passes 1 on tick 63, while nightFactor 0.1 finishes in one tick.
     */
    private val fadeTickListener = EventListener<Event> {
        val landscape = landscape
        val views = landscape.views
        val fadeDob = fadeDisplay?.textureSprite ?: error("Required value was null.")
        val defView = defaultView ?: error("Required value was null.")
        val nightView = fadingView ?: error("Required value was null.")
        val delta = context.stage.ticker.deltaTime
        if (fadeTimeLeft != 0L) {
            fadeTimeLeft -= delta
            if (fadeTimeLeft < 0) {
                fadeTimeLeft = 0
            }
            return@EventListener
        }
        var finish = false
        if (fadeVisible) {
            fadeAlpha += delta * nightFactor
            if (fadeAlpha > 1) {
                fadeAlpha = 1f
                finish = true
                // When the fade-in completes, the night sprite is re-added to the container and
                // the default view removed, leaving the night view as the model.
                views.getContainer().addChild(nightView.sprite ?: error("Required value was null."))
                views.removeChild2(defView)
                showView(nightView)
            }
        } else {
            fadeAlpha -= delta * nightFactor
            if (fadeAlpha < 0) {
                fadeAlpha = 0f
                finish = true
                views.removeChild2(nightView)
                showView(defView)
            }
        }
        fadeDob.alpha = fadeAlpha
        if (finish) {
            // clearFade runs only after the final alpha is written.
            clearFade()
        }
        return@EventListener
    }

    private fun showView(view: LandscapeView3) {
        landscape.setModel(view)
    }

    private fun updateNightView() {
        // Does nothing while detached; onAttachShallow calls this again on reattach.
        if (!attached) return
        val landscape = landscape
        val defView : LandscapeView3 = defaultView ?: throw NullPointerException("defaultView is null")
        val sun = context.model.sunMoonState.sun
        val sunElevation = sun.elevation
        // Recomputed on every call so fade speed follows the sun; above elevation 10 it is fixed
        // at 0.1, well above the 0.001 to 0.01 bounds passed to the interpolation.
        nightFactor = MathUtils.interpolate(sunElevation.toFloat(), 1.5f, 10f, 0.001f, 0.01f)
        if (sunElevation > 10) nightFactor = 0.1f

        val nightViewInfo = findNightViewInfo()
        if (nightViewInfo != null && LandscapeViewInfo.ID_NIGHT == nightViewInfo.id) {
            var nightView = this.nightView
            if (nightView == null) {
                nightView = PhotoLandscapeView(landscape, nightViewInfo)
                nightView.setLoadAllowed(true)
                nightView.init2()
                nightView.debugName = "view.night"
                this.nightView = nightView
            }
            // A preload already in flight will call back through nightViewPreloadListener, so this
            // call stops here.
            if (nightViewLoadTask != null) return
            nightViewLoadTask = nightView.requestPreloadTask()
            Logger.debug("nightViewLoadTask=$nightViewLoadTask")
            val nightViewLoadTask = nightViewLoadTask
            // A returned task means the night view still needs loading. The task gets the listener
            // and is started if needed, and the default view shows until the listener calls back
            // into this method.
            if (nightViewLoadTask != null) {
                nightViewLoadTask.onFinishSignal.add(nightViewPreloadListener)
                if (!nightViewLoadTask.isStarted) {
                    nightViewLoadTask.start()
                }
                showView(defView)
                return
            }

            // With no task to wait on, the fade starts only once the night view reports its
            // preload done.
            if (!nightView.isPreloadDone()) return
            // Entrance mode 0 waits 1000 before fading in; any other mode fades in without delay.
            val fade = nightViewInfo.manifest.entranceMode == 0
            val time = if (fade) 1000L else 0L
            setFadeTarget(nightView, time, true)
        } else {
            val nightView = nightView
            if (nightView != null) {
                // When the sun is high again, an existing night view fades out with no delay.
                setFadeTarget(nightView, 0, false)
            } else {
                showView(defView)
            }
        }
    }

    /**
     * Clears the pending task first so the next updateNightView can request a new one. Failed or
     * cancelled loads stop here, leaving the default view showing.
     */
    private val nightViewPreloadListener = EventListener<TaskEvent> { event ->
        val nightViewLoadTask = event.task
        this.nightViewLoadTask = null
        Logger.debug("onNightViewPreloadFinish(), isCancelled=${nightViewLoadTask.isCancelled}, error=${nightViewLoadTask.error}")
        if (!nightViewLoadTask.isSuccess) {
            return@EventListener
        }
        if (!attached) return@EventListener
        updateNightView()
    }

    /**
     * Tears down in order: any running fade and the night view's place in the views, the night
     * view, its pending preload, then the default view. Each field is nulled, so a repeat call
     * does nothing further.
     */
    override fun onDisposed() {
        if (fadingView != null) {
            hideNightView()
        }
        nightView?.let {
            if (!it.isDisposed) it.dispose2()
            nightView = null
        }
        nightViewLoadTask?.let {
            it.cancel()
            nightViewLoadTask = null
        }
        defaultView?.let {
            if (!it.isDisposed) it.dispose2()
            defaultView = null
        }
    }

    override fun onAttachShallow() {
        super.onAttachShallow()
        if (defaultView == null) return
        updateNightView()
    }

    companion object {
        /**
         * Sun elevation below which the night view is looked up.
         */
        private const val MIN_SUN_ELEVATION_TO_LOAD_NIGHT = 1.5
    }
}
