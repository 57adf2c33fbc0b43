package rs.lib.mp.task

/**
 * A task made of child tasks, which subclasses add in doInit; it finishes when they all have.
 */
open class CompositeTask : Task()
