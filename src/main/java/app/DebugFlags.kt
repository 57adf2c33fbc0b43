package app

/** The debug switches, as some scenes name them. */
typealias DebugFlags = core.DebugFlags
