package ui

/** Comments on the landscape; its listeners take a CommentEvent. */
class CommentController {
    class CommentEvent
}
