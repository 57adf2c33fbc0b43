package village

/** The script a chicken of the village runs: it pecks, walks between its spots and runs off. */
typealias ChickenScript = PeckBehavior
