package street

import app.landscape.effects.SpritePart

/** The station's terminal: the sprite at [path], [distance] meters away, tinted for the light. */
class Terminal(path: String, distance: Float) : SpritePart(path, distance)
