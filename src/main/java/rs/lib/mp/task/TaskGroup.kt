package rs.lib.mp.task

/**
 * A task whose work is only its children, added with add(); it finishes when they all have.
 */
open class TaskGroup : Task()
