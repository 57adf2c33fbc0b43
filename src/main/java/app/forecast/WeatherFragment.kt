package app.forecast

import android.os.Bundle
import androidx.fragment.app.Fragment
import radar.RadarArgs
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/** The weather screen's fragment; its arguments name the home location and where it lies. */
class WeatherFragment : Fragment() {
    companion object {
        @JvmStatic
        fun buildArguments(): Bundle {
            val id = YoModel.locationManager.resolveHomeId()
            val p = LocationInfoCollection.get(id).getEarthPosition()
            return RadarArgs.create(p.latitude, p.longitude, id)
        }
    }
}
