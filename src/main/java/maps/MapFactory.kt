package maps

import android.app.Activity
import map.api.GoogleMapWrapper

/**
 * Makes the map views of the program's map screens.
 */
interface MapFactory {
    fun createMapView(activity: Activity): GoogleMapWrapper
}
