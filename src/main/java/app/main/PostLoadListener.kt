/*
 * After a load finishes, hides the main fragment's progress and starts a fresh load task for the
 * stored uri.
 */
package app.main

import android.net.Uri
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class PostLoadListener internal constructor(
    private val mainFragment: MainFragment,
    private val uri: Uri
) : EventListener<Event?> {
    override fun onEvent(event: Event?) {
        onLoadFinished(event)
    }

    fun onLoadFinished(event: Event?) {
        // Progress is hidden before the disposal check, so it happens even on a disposed fragment.
        mainFragment.hideProgress()
        if (mainFragment.isDisposed()) return
        val loadTask = mainFragment.createLoadTaskFor(uri)
        mainFragment.startLoadTask(loadTask, true)
    }
}
