package rs.lib.mp.task

/**
 * A task whose work is only its children, added with add(); it finishes when they all have. A
 * watcher group ([isWatcher]) starts none of its children: it watches tasks that run by themselves.
 */
open class TaskGroup : Task() {
    var isWatcher = false

    override fun startsChildren(): Boolean = !isWatcher
}
