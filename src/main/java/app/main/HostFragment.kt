package app.main

import android.content.Intent
import androidx.fragment.app.Fragment
import app.debug.HostFragmentBase

/**
 * The fragment that hosts the landscape window (MainFragment, TvFragment). The activity forwards
 * to it what a fragment does not get by itself: new intents, post-resume, window focus and back.
 */
abstract class HostFragment : Fragment() {
    private var paused = true

    /** Indexes the selected location's weather page (App Indexing) while the fragment is started. */
    private val appIndexer = AppIndexer(this)

    override fun onStart() {
        super.onStart()
        appIndexer.start()
    }

    override fun onStop() {
        appIndexer.stop()
        super.onStop()
    }

    /** The landscape window the fragment shows. */
    abstract val win: HostFragmentBase

    /** When the fragment was made, in ms. */
    val launchTimestamp = System.currentTimeMillis()

    fun isPaused(): Boolean = paused

    private var disposed = false

    /** The fragment's window is torn down (its view destroyed): posted work must not touch it. */
    fun isDisposed(): Boolean = disposed

    protected fun setDisposed(value: Boolean) {
        disposed = value
    }

    protected fun setPaused(value: Boolean) {
        paused = value
    }

    /** Resumed and not paused. */
    fun isActive(): Boolean = !paused && isResumed

    fun handleNewIntent(intent: Intent) = onNewIntent(intent)

    fun handlePostResume() = onPostResume()

    fun handleWindowFocusChanged(hasFocus: Boolean) = onWindowFocusChanged(hasFocus)

    /** True when the fragment took the back press. */
    fun handleBackPressed(): Boolean = onBackPressed()

    /** Back from the host (the TV window's back key). */
    fun handleBackPress() {
        onBackPressed()
    }

    open fun onNewIntent(intent: Intent) {
    }

    open fun onPostResume() {
    }

    open fun onWindowFocusChanged(hasFocus: Boolean) {
    }

    open fun onBackPressed(): Boolean = false
}
