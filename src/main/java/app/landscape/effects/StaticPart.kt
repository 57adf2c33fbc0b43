package app.landscape.effects

/** A sprite part that stays where the scene placed it (not panned), tinted for the light at [distance]. */
open class StaticPart(path: String, distance: Float) : SpritePart(path, distance) {
    init {
        isStatic = true
    }
}
