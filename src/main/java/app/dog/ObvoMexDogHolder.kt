package app.dog

/** The dog's script, holding its scripted walk while it runs (wrappedScript). */
typealias ObvoMexDogHolder = obvomex.DogScript
