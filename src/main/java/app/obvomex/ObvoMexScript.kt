package app.obvomex

/** The dog's script: it wanders, or runs a scripted walk of the mode set (see setMode). */
typealias ObvoMexScript = obvomex.DogScript
