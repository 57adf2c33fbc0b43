/*
 * Base for wizard pages drawn over the host's HUD: starting and stopping queue showContent and
 * hideContent on the session's task queue, and the getters reach the screen, its landscape and the
 * glass overlay through the host.
 */
package app.landscape.crop

import app.tablet.HudView
import landscape.LandscapeView
import landscape.LandscapeView2
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.thread.ThreadQueue as TaskQueue

abstract class TitledScreen(val title: String) : HostedTask() {
    override fun onStart() {
        taskQueue.add {
            showContent()
        }
    }

    override fun onStop() {
        taskQueue.add {
            hideContent()
        }
    }

    protected open fun showContent() {

    }

    protected abstract fun hideContent()

    val screen: HudView
        get() = host.session.stage.hud

    protected val landscape: LandscapeView
        get() = screen.currentLandscape

    protected val landscapeInfo: LandscapeView2
        get() = screen.landscapeNest

    protected abstract fun layoutContent()

    val sceneContainer: SolidRect
        get() = screen.glassOverlay

    /**
     * Clears the task queue first, dropping any show or hide still waiting there, then lays out at
     * once.
     */
    fun relayout() {
        taskQueue.clear()
        layoutContent()
    }

    fun restart() {
        taskQueue.clear()
        relayout()
    }

    val taskQueue: TaskQueue
        get() = host.session.taskQueue
}
