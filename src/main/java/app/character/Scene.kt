package app.character

/** The behaviour of the village's grandpa, which its scenes take their skin (season) from. */
typealias Scene = DogBehavior

/** The skin the grandpa wears in his scenes: the season picked for him ("holiday" or "normal"). */
fun DogBehavior.getSkinName(): String = season
