package app.landscape.effects

/** A yard gate of the town's first line, [distance] away: tinted for the light, snow-covered in winter. */
class Gate(path: String, distance: Float) : SnowGroundPart(path, distance) {
    init {
        snowInWinter = true
    }
}
