package cat

import app.theme.Engineer
import street.creature.StreetCreatureContext

/** A cat of the street: its "cat" armatures; [bobSpeed] is how fast its body bobs as it walks. */
class CatMan(creatureContext: StreetCreatureContext) : Engineer(creatureContext) {
    /** Bob phase advance per ms. */
    var bobSpeed = 0f

    init {
        val skin = creatureContext.armatureFactoryCollection.getOrCreateFactory("cat")
        skin.useFbData = true
        val body = CatBody(this@CatMan, skin)
        setBody(body)
        randomizeScale = false
    }
}
