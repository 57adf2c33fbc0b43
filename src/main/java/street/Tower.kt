package street

import app.landscape.effects.SpritePart

/** The station's tower: the sprite at [path], [distance] meters away, tinted for the light. */
class Tower(path: String, distance: Float) : SpritePart(path, distance)
