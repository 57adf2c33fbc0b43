package cat

import app.actor.DeferredBodyActor
import obvomex.DogScript

/** The village's cat on its own: it wanders as the dog does, at a cat's pace, and mews when tapped. */
class CatScript(cat: DeferredBodyActor) : DogScript(cat, 35f, arrayOf("cat-01"))
