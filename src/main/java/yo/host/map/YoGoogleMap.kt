package yo.host.map

import android.app.Activity
import com.google.android.gms.maps.GoogleMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The Google map of an activity's radar screen: the map once the Maps SDK has handed it over, and
 * the scope of work that must run on the main thread (tile production).
 */
class YoGoogleMap(val activity: Activity) {
    lateinit var map: GoogleMap

    val mainThreadScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
