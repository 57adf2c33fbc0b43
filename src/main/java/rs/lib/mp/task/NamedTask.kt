package rs.lib.mp.task

/** A manual task known by its name (see [setName]): it finishes when its owner calls done(). */
open class NamedTask : ManualTask()
