package app.landscape3

import app.landscape.effects.SpritePart

/** The far tree line of the village, [distance] meters away, tinted for the light there. */
class Horizon(distance: Float) : SpritePart("horizon", distance)
