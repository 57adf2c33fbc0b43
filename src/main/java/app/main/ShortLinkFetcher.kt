/*
 * Suspends until the short-link task completes, then returns its short link, or null on failure.
 */
package app.main

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.ShortDynamicLink
import kotlinx.coroutines.channels.Channel
import core.Logger
import yo.host.worker.WorkerExecutors

object ShortLinkFetcher {
    /**
     * Returns short link Uri or null if failed
     */
    suspend fun fetch(link: String): Uri? {
        // Capacity 1 lets the listener's trySend succeed with no receiver waiting, so an early
        // completion is not lost.
        val channel = Channel<Unit>(1)
        val task = ShareController.linkBuilder.createShortLink(link) as Task<ShortDynamicLink>
        task.addOnCompleteListener(WorkerExecutors.instance.getExecutor()) {
            onTaskComplete(channel, it)
        }
        channel.receive()
        var result: Uri? = null
        try {
            // A failed task throws from result, and a null result throws from !!; either case is
            // logged and gives null.
            result = task.result!!.shortLink
        } catch (e: Exception) {
            Logger.logException(e)
        }
        return result
    }

    private fun onTaskComplete(channel: Channel<Unit>, task: Task<ShortDynamicLink>) {
        channel.trySend(Unit)
    }
}
