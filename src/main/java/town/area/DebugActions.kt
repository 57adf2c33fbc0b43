package town.area

import app.landscape.effects.SpritePart

/** The area's postbox (the sprite at [path], [distance] meters away), tinted for the light. */
class DebugActions(path: String, distance: Float) : SpritePart(path, distance)
