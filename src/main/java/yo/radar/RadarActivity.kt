package yo.radar

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.support.AppGlobals
import app.tilecache.TileCacheImpl
import config.AppConfig
import map.api.GoogleMapWrapper
import map.api.MarkerOptions
import map.api.Scene
import map.radar.RadarProvider
import map.radar.RadarTileProvider
import map.radar.TileLayer
import radar.RadarArgs
import tiles.TileOverlayOptions
import yo.host.HostApp
import yo.host.map.YoGoogleMap
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The rain radar screen, once the host has loaded: the map (the app's map factory) centred where
 * RadarArgs say, or on the home without them, with a marker there and the radar's precipitation
 * tiles over it. The tiles shown are listed under the place's name and position.
 */
class RadarActivity : AppCompatActivity() {
    private var map: GoogleMapWrapper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = AppConfig.get("Rain radar")
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val text = TextView(this)
        text.gravity = Gravity.CENTER
        root.addView(text)
        val tiles = LinearLayout(this)
        root.addView(tiles)
        setContentView(root)
        // the home and the places' infos are the host's: the radar may be opened before it loaded
        HostApp.getInstance().startLoading { if (!isDestroyed) open(text, tiles) }
    }

    private fun open(text: TextView, tiles: LinearLayout) {
        val extras = intent.extras ?: Bundle()
        val id = extras.getString(RadarArgs.LOCATION_ID) ?: YoModel.locationManager.resolveHomeId()
        // an unknown place opens at home
        val info = LocationInfoCollection.getOrNull(YoModel.locationManager.resolveId(id)) ?: LocationInfoCollection.getOrNull(YoModel.locationManager.resolveHomeId())
        var lat = extras.getDouble(RadarArgs.LATITUDE, Double.NaN)
        var lon = extras.getDouble(RadarArgs.LONGITUDE, Double.NaN)
        if (lat.isNaN() && info != null) {
            lat = info.earthPosition.latitude
            lon = info.earthPosition.longitude
        }
        text.text = listOfNotNull(info?.formatTitle(), String.format("%.4f, %.4f", lat, lon)).joinToString("\n")
        TileCacheImpl.setKeepTime(KEEP_TIME)
        TileCacheImpl.setInitTime(System.currentTimeMillis())
        TileCacheImpl.cancelClear()
        val map = AppGlobals.getMapFactory().createMapView(this)
        this.map = map
        (map as? YoGoogleMap)?.onTileLoaded?.add { (coord, bytes) ->
            val image = ImageView(this)
            image.contentDescription = coord.toString()
            if (bytes != null) image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            tiles.addView(image)
        }
        map.onMapReady.add {
            map.setMinZoom(ZOOM)
            map.moveCamera(Scene(lat, lon), 0)
            map.addMarkerFromResource(MarkerOptions(Scene(lat, lon)))
            // the radar's frame of the last ten minutes
            val time = System.currentTimeMillis() / FRAME * FRAME
            map.addTileOverlay(TileOverlayOptions(RadarTileProvider(TileLayer("precipitation", RadarProvider.FORECA), time)))
        }
        map.createMapAndLoadAsync(0)
    }

    override fun onDestroy() {
        map?.dispose()
        TileCacheImpl.clearWhenExpired()
        super.onDestroy()
    }

    private companion object {
        const val ZOOM = 6
        const val FRAME = 10 * 60_000L
        const val KEEP_TIME = 30 * 60_000L
    }
}
