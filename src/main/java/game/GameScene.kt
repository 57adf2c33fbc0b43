package game

import main.MainModel
import rs.lib.mp.pixi.LayoutContainer

/**
 * A game played over the main view: a sized container laid out in doLayout. It is resumed to
 * play, paused, and finished: finish pauses it, lets doFinish end its show, then takes it off
 * its parent and disposes it.
 */
abstract class GameScene(val view: MainModel) : LayoutContainer() {
    /** Set by doPause, cleared when the game resumes. */
    var isPaused = false
        protected set
    private var resumed = false
    var isFinishing = false
        private set

    fun resume() {
        if (isFinishing || resumed && !isPaused) return
        resumed = true
        isPaused = false
        doResume()
    }

    fun pause() {
        if (!resumed || isPaused) return
        doPause()
    }

    fun finish() {
        if (isFinishing) return
        isFinishing = true
        pause()
        doFinish {
            parent?.removeChild(this)
            dispose()
        }
    }

    protected abstract fun doResume()

    protected abstract fun doPause()

    /** Ends the game's show; [callback] is called once it is over. */
    protected abstract fun doFinish(callback: () -> Unit)
}
