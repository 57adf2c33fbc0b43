/*
 * Turns downward drags on the landscape's scroll controller into a pull-to-refresh indicator and a
 * view refresh. Vertical scroll events yield a pull distance in density-independent units that
 * drives the switch's fade, rotation and offset below the base point from setBasePosition; zoom
 * start resets the offset and requests a refresh past 60 units. Moves are tweened unless the drag
 * is direct or the switch invisible, with a per-frame listener tracking the tween. detach
 * unregisters everything.
 */
package app.clock2

import animation.interpolation.Animation2
import animation.AnimationListener
import animation.interpolation.FloatTween
import app.tablet.HudView
import math.MathUtils as MathUtil
import tweening.TweenFactory
import core.Clock
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.RsMotionEvent
import scene.CachedLayoutObject
import device.DeviceProfile
import kotlin.math.max

open class PullRefreshController(private val screen: HudView) {
    private var switchView: RefreshSwitch? = null
    private var tween: FloatTween? = null
    /**
     * lastX and baseY hold the last applied position, while baseX and lastY hold the base point;
     * starting as NaN, which equals nothing, makes the first checks proceed.
     */
    private var lastX = Float.NaN
    private var lastY = Float.NaN
    private var baseX = Float.NaN
    private var baseY = Float.NaN
    private var scrollOffset = Float.NaN
    private var pullDistance = Float.NaN
    private val idleListener = NoOpListener()
    /**
     * On zoom start the switch returns to its base, and a refresh is requested only if the last
     * pull exceeded 60 units.
     */
    private val frameListener = EventListener<Any?> {
        scrollOffset = 0f
        updatePosition()
        if (pullDistance > 60f) {
            requestRefresh()
        }
    }
    private val motionListener = EventListener { e: RsMotionEvent ->
        val startPoint = checkNotNull(scrollController().getTouchStartPoint())
        // With density 2, a 150 px drag gives pullDistance 75, past the threshold, while
        // scrollOffset stays 150 px.
        val measuredDistance = max(0f, e.y - startPoint.y)
        pullDistance = measuredDistance / DeviceProfile.density
        updateSwitch(pullDistance)
        scrollOffset = measuredDistance
        updatePosition()
    }
    private val animationListener = object : AnimationListener {
        override fun onAnimationEnd(animation: Animation2) {
            val signal = checkNotNull(screen.view.events.signal)
            signal.removeListener(scrollListener)
        }
    }
    private val scrollListener = EventListener<Any?> {
        val switch = checkNotNull(switchView)
        // NaN until a finite base point is set.
        if (switch.y.isNaN()) {
            return@EventListener
        }
        // Follows the animated y so fade and rotation track the tween.
        val scaledPullDistance = max(0f, switch.y - lastY) / DeviceProfile.density
        updateSwitch(scaledPullDistance)
    }

    companion object Factory

    init {
        val scrollController = scrollController()
        scrollController.onHorizontalScroll.addListener(idleListener)
        scrollController.onVerticalScroll.addListener(motionListener)
        scrollController.onZoomStart.addListener(frameListener)
    }

    private fun requestRefresh() {
        // Skipped while the view reports busy.
        Clock.threadController.runLater {
            if (screen.view.isBusy()) {
                return@runLater
            }
            val props = HashMap<String, String>()
            props.put("name", "pull_update_weather")
            screen.view.refresh()
        }
    }

    private fun scrollController() = screen.view.getLandscapeContainer().getLandscapeNest().getScrollController()

    private fun updatePosition() {
        val switch = switchView
        if (switch == null) {
            return
        }
        val targetX = this.baseX
        val targetY = this.lastY + this.scrollOffset
        if (lastX == targetX && baseY == targetY) {
            return
        }

        lastX = targetX
        baseY = targetY

        // Direct drags and transparent switches move at once; only other moves animate.
        if (scrollController().isScrollingDirectState() || switch.alpha == 0f) {
            switch.x = lastX
            switch.y = baseY
            return
        }


        val tween = tween ?: TweenFactory.create(switch).also {
            it.duration = 400
            tween = it
            it.addListener(animationListener)
        }
        tween.setTarget(targetY)
        if (tween.isRunning()) {
            tween.finish()
        }
        tween.play()
        val signal = checkNotNull(screen.view.events.signal)
        // Added on each animated move; animationListener removes it at the end.
        signal.addListener(scrollListener)
    }

    fun detach() {
        val c = scrollController()
        c.onHorizontalScroll.removeListener(idleListener)
        c.onVerticalScroll.removeListener(motionListener)
        c.onZoomStart.removeListener(frameListener)
        val tween = tween
        if (tween != null) {
            tween.stop()
            tween.finish()
            this.tween = null
            val signal = checkNotNull(screen.view.events.signal)
            if (signal.hasListener(scrollListener)) {
                signal.removeListener(scrollListener)
            }
        }
    }



    protected fun updateSwitch(distance: Float) {
        val alpha = MathUtil.mapRange(distance, 5f, 60f, 0f, 1f)
        val switch = switchView
        if (switch == null) {
            return
        }
        switch.alpha = alpha
        val opacity = MathUtil.mapRange(distance, 5f, 60f, 0f, 0.7f)
        // Full icon opacity only past 60, the refresh threshold; otherwise 0 to 0.7 of the style
        // alpha.
        val iconAlpha = if (distance > 60f) 1f else opacity
        val styleAlpha = switch.requireStage().style.getFloat("alpha")
        switch.icon.alpha = iconAlpha * styleAlpha
        // 30 units gives π/2, 60 a half turn.
        switch.setRotation((Math.PI * distance / 60).toFloat())
    }

    /**
     * Until this is called, position and visual updates do nothing.
     */
    fun getView(): CachedLayoutObject {
        var switch = switchView
        if (switch == null) {
            switch = RefreshSwitch().also {it -> switchView = it }
            switch.initialize()
        }
        return switch
    }

    fun setBasePosition(x: Float, y: Float) {
        if (baseX == x && lastY == y) {
            return
        }
        baseX = x
        lastY = y
        updatePosition()
    }

    /**
     * Ignores horizontal scroll events.
     */
    class NoOpListener : EventListener<Any?> {
        override fun onEvent(event: Any?) = Unit
    }
}
