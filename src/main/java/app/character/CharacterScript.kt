package app.character

/** The script of the village's avatar (its grandpa): his behaviour, which keeps his mood. */
typealias CharacterScript = DogBehavior

fun DogBehavior.getMoodTracker(): MoodTracker = moodTracker
