package v6

/** The script an actor runs (its current behaviour); see [script.YachtMover]. */
typealias SkeletonScript = script.YachtMover
