package yo.radar

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import config.AppConfig
import radar.RadarArgs
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The rain radar screen, centred where RadarArgs say. No radar tile map can be had here, so it
 * shows the place and the centre it would open at.
 */
class RadarActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = AppConfig.get("Rain radar")
        val extras = intent.extras ?: Bundle()
        val lat = extras.getDouble(RadarArgs.LATITUDE, Double.NaN)
        val lon = extras.getDouble(RadarArgs.LONGITUDE, Double.NaN)
        val name = LocationInfoCollection.getOrNull(extras.getString(RadarArgs.LOCATION_ID))?.formatTitle()
        val text = TextView(this)
        text.gravity = Gravity.CENTER
        text.text = listOfNotNull(name, String.format("%.4f, %.4f", lat, lon)).joinToString("\n")
        setContentView(text)
    }
}
