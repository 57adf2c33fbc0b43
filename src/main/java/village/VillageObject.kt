package village

/** A member of the village's flock: a chicken's script, whose kind is its current home spot. */
typealias VillageObject = ChickenScript
