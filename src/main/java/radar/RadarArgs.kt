package radar

import android.os.Bundle

/** The extras of the radar screen: where to centre it and the location it shows. */
object RadarArgs {
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val LOCATION_ID = "locationId"

    @JvmStatic
    fun create(latitude: Double, longitude: Double, locationId: String?): Bundle {
        val b = Bundle()
        b.putDouble(LATITUDE, latitude)
        b.putDouble(LONGITUDE, longitude)
        b.putString(LOCATION_ID, locationId)
        return b
    }
}
