package landscape

import welrivex.StreetLocation

/** A place of the street's scenery: [posX] across, [height] over the ground, [posZ] deep (unscaled until laid out). */
class SpotLocation : StreetLocation() {
    var height = 0f

    companion object {
        fun createAt(x: Float, y: Float, z: Float): SpotLocation {
            val spot = SpotLocation()
            spot.posX = x
            spot.height = y
            spot.posZ = z
            return spot
        }

        fun createOnGround(x: Float, z: Float): SpotLocation = createAt(x, 0f, z)
    }
}
