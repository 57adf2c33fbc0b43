/*
 * Receives comment events and drops them: onEvent forwards each one, null included, to an empty
 * handler.
 */
package app.main

import rs.lib.mp.event.EventListener
import ui.CommentController

class CommentEventIgnorerA internal constructor() : EventListener<CommentController.CommentEvent?> {
    override fun onEvent(event: CommentController.CommentEvent?) {
        onCommentEvent(event)
    }

    fun onCommentEvent(event: CommentController.CommentEvent?) {
    }
}
