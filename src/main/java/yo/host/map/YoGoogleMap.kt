/*
 * Holds the camera itself. moveCamera replaces only the target and tells the camera listener, and
 * the zoom changes only through the min/max zoom clamps. Projection, visible region and tile
 * ranges are all derived from that camera and from the decor view's size at the moment they are
 * asked. The map is made in createMapAndLoadAsync, so markers need onMapReady to have fired first.
 * Tiles are asked for when an overlay is added or first shown, from the camera of that moment;
 * moveCamera asks for none. dispose cancels tile work still pending and removes every overlay,
 * disposing its provider.
 */
package yo.host.map

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import map.api.CameraPosition
import map.api.ConfigurationChangeEvent
import map.api.GoogleMapWrapper
import map.api.MarkerApi
import map.api.MarkerOptions
import map.api.ProjectionApi
import map.api.Scene
import map.api.ScreenPoint
import map.api.UiSettingsApi
import map.radar.TileCoord
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import tiles.TileOverlay
import tiles.TileOverlayOptions

/**
 * The Google map of an activity's radar screen: the map once the Maps SDK has handed it over, and
 * the scope of work that must run on the main thread (tile production). It keeps the camera, the
 * zoom limits, the markers and the tile overlays, and projects places to screen pixels (Web
 * Mercator, 256 px tiles) over the activity's window. An overlay's tiles over the window, at the
 * camera's zoom, are asked for off the main thread, as the Maps SDK asks them, and made by its
 * provider on the main thread (the overlay's closure); onTileLoaded tells each one.
 */
class YoGoogleMap(val activity: Activity) : GoogleMapWrapper {
    /**
     * Set only in createMapAndLoadAsync; adding a marker before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var map: GoogleMap

    /**
     * Tile results are dispatched through this scope, so onTileLoaded listeners run on the main
     * thread.
     */
    val mainThreadScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The SupervisorJob keeps one failing tile from cancelling its siblings; dispose cancels this
     * scope, which stops tiles not yet made.
     */
    private val tileScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** A tile of an overlay: where it lies and its bytes (null when the provider has none). */
    val onTileLoaded = Signal<Pair<TileCoord, ByteArray?>>()

    private val onMapReady = Signal<Any?>()
    private var cameraListener: EventListener<Any?>? = null
    private var mapClickListener: ((Any?) -> Any?)? = null
    private var markerClickListener: ((Any?) -> Any?)? = null
    /**
     * Starts at latitude 0, longitude 0 and zoom 2, which equals the default minZoom.
     */
    private var camera = CameraPosition(Scene(0.0, 0.0), 2f)
    private var minZoom = 2
    private var maxZoom = 21
    private var styleId = 0
    private val markers = ArrayList<Marker>()
    private val overlays = ArrayList<TileOverlay>()

    /**
     * anim and instant are not used: the target changes at once, the zoom is kept and the listener
     * is told synchronously.
     */
    override fun moveCamera(update: Scene, anim: Float, instant: Boolean) {
        camera = CameraPosition(update, camera.zoom)
        cameraListener?.onEvent(camera)
    }

    override fun moveCamera(update: Scene, duration: Int) = moveCamera(update, 0f, duration == 0)

    override fun getOnMapReady(): Signal<*> = onMapReady

    @Suppress("UNCHECKED_CAST")
    override fun setOnCameraChangeListener(listener: EventListener<*>?) {
        cameraListener = listener as EventListener<Any?>?
    }

    override fun getCameraPosition(): CameraPosition = camera

    /**
     * Iterates over a copy because each remove() takes the overlay out of overlays while the loop
     * runs.
     */
    override fun dispose() {
        tileScope.cancel()
        overlays.toList().forEach { it.remove() }
        markers.clear()
        cameraListener = null
    }

    override fun addTileOverlay(options: TileOverlayOptions): TileOverlay {
        val overlay = object : TileOverlay {
            private var visible = options.visible
            // a hidden overlay's tiles are asked for once it is shown
            private var tilesAsked = options.visible || isInvisibleOverlayTileLoadAllowed()

            // Only the first showing of an overlay whose tiles were never asked for loads them;
            // hiding and showing it again loads nothing.
            override fun setVisible(visible: Boolean) {
                this.visible = visible
                if (visible && !tilesAsked) {
                    tilesAsked = true
                    loadVisibleTiles(options)
                }
            }

            override fun isVisible(): Boolean = visible

            override fun remove() {
                overlays.remove(this)
                options.tileProvider.dispose()
            }

            override fun clearTileCache() {
            }
        }
        overlays.add(overlay)
        // isInvisibleOverlayTileLoadAllowed is false here, so a hidden overlay asks for no tiles
        // until setVisible(true).
        if (options.visible || isInvisibleOverlayTileLoadAllowed()) loadVisibleTiles(options)
        return overlay
    }

    private fun loadVisibleTiles(options: TileOverlayOptions) {
        // the tiles over the map's view: a window not laid out yet asks for them once it has its size
        val view = activity.window?.decorView
        // With no window, width and height read 0 without waiting, and each range shrinks to the
        // one tile under the camera target.
        if (view != null && (width() == 0 || height() == 0)) {
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // Layout passes that still leave a zero size keep the listener attached.
                    if (width() == 0 || height() == 0) return
                    v.removeOnLayoutChangeListener(this)
                    // An empty overlays list means everything was removed (for example by
                    // dispose), so no tiles are asked for.
                    if (overlays.isNotEmpty()) loadVisibleTiles(options)
                }
            })
            return
        }
        // Worked example at zoom 2, target (0, 0), window 1080 by 1920. The world is 1024 px and
        // the centre is (512, 512). Columns run from (512-540)/256 = -0.1, which truncates to 0,
        // to 4.1, which truncates to 4 and is clamped to last = 3. Rows run from -1.75 to 5.75,
        // giving -1..5 and then 0..3, so all 16 tiles are asked for.
        val z = camera.zoom.toInt()
        val last = (1 shl z) - 1
        val (cx, cy) = worldPixels(camera.target)
        val xs = ((cx - width() / 2.0) / TILE).toInt().coerceIn(0, last)..((cx + width() / 2.0) / TILE).toInt().coerceIn(0, last)
        val ys = ((cy - height() / 2.0) / TILE).toInt().coerceIn(0, last)..((cy + height() / 2.0) / TILE).toInt().coerceIn(0, last)
        for (x in xs) for (y in ys) {
            tileScope.launch {
                // Each tile gets its own IO coroutine; the result is cast to ByteArray? and handed
                // to the main scope.
                val tile = YoGoogleMapAddTileOverlayTileProviderClosure1x1(this@YoGoogleMap, options, x, y, z).invoke(this) as ByteArray?
                mainThreadScope.launch { onTileLoaded.dispatch(Pair(TileCoord(x, y, z), tile)) }
            }
        }
    }

    override fun addMarkerFromResource(markerOptions: MarkerOptions): MarkerApi = addMarker(markerOptions)

    override fun addMarkerFromBitmap(markerOptions: MarkerOptions): MarkerApi = addMarker(markerOptions)

    private fun addMarker(options: MarkerOptions): MarkerApi {
        val marker = map.addMarker(options.title)
        markers.add(marker)
        return marker.toIMarker()
    }

    /** The map is made at once (the SDK stand-in has nothing to load) and onMapReady tells it. */
    override fun createMapAndLoadAsync(i: Int) {
        map = GoogleMap()
        // The click is consumed only when the listener returns exactly true; with no listener the
        // result is false.
        map.setOnMarkerClickListener { marker -> markerClickListener?.invoke(marker.toIMarker()) == true }
        onMapReady.dispatch(this)
    }

    override fun isInvisibleOverlayTileLoadAllowed(): Boolean = false

    override fun setMaxZoom(i: Int) {
        maxZoom = i
        // Lowering the maximum clamps the current zoom, for example 5 with setMaxZoom(3) becomes
        // 3; the camera listener is not told.
        camera = camera.copy(zoom = camera.zoom.coerceAtMost(i.toFloat()))
    }

    override fun getMaxZoom(): Int = maxZoom

    override fun setMinZoom(i: Int) {
        minZoom = i
        // Raising the minimum lifts the current zoom in the same way, also without telling the
        // camera listener.
        camera = camera.copy(zoom = camera.zoom.coerceAtLeast(i.toFloat()))
    }

    override fun getMinZoom(): Int = minZoom

    override fun getMapProjection(): ProjectionApi = object : ProjectionApi {
        // Inverse of worldPixels: the point's offset from the screen centre is added to the
        // camera's world pixel and then unprojected, so the screen centre gives back the camera
        // target.
        override fun fromScreenLocation(screenPoint: ScreenPoint): Scene {
            val (cx, cy) = worldPixels(camera.target)
            val x = cx + screenPoint.x - width() / 2.0
            val y = cy + screenPoint.y - height() / 2.0
            val size = worldSize()
            val lng = x / size * 360.0 - 180.0
            // At y = size/2, exp(0) = 1 and atan(1) = PI/4, giving 45 * 4 - 90 = 0 degrees
            // latitude.
            val lat = atan(exp(PI * (1 - 2 * y / size))) * 360.0 / PI - 90.0
            return Scene(lat, lng)
        }

        override fun toScreenLocation(scene: Scene): ScreenPoint {
            val (cx, cy) = worldPixels(camera.target)
            val (x, y) = worldPixels(scene)
            // Rounded to the nearest pixel and not clamped, so places off screen give negative or
            // oversized coordinates.
            return ScreenPoint((x - cx + width() / 2.0).roundToInt(), (y - cy + height() / 2.0).roundToInt())
        }
    }

    /**
     * 256 * 2^zoom with the fractional zoom kept: zoom 2 gives 1024 and zoom 2.5 gives about 1448.
     */
    private fun worldSize(): Double = TILE * 2.0.pow(camera.zoom.toDouble())

    private fun worldPixels(place: Scene): Pair<Double, Double> {
        val size = worldSize()
        // Longitude -180 maps to 0 and +180 to the full world width.
        val x = (place.longitude + 180.0) / 360.0 * size
        val latRad = place.latitude * PI / 180.0
        // Mercator y: the equator gives size/2 and northern latitudes give smaller y; at ±90
        // degrees the value is unbounded.
        val y = (1 - ln(tan(latRad) + 1 / kotlin.math.cos(latRad)) / PI) / 2 * size
        return Pair(x, y)
    }

    /**
     * 0 when the activity has no window or the view is not laid out yet.
     */
    private fun width(): Int = activity.window?.decorView?.width ?: 0

    private fun height(): Int = activity.window?.decorView?.height ?: 0

    override fun loadStyle(i: Int) {
        styleId = i
    }

    override fun getApplyTransparencyToTiles(): Boolean = true

    @Suppress("UNCHECKED_CAST")
    override fun setOnMapClickListener(callback1: Function1<*, *>?) {
        mapClickListener = callback1 as ((Any?) -> Any?)?
    }

    @Suppress("UNCHECKED_CAST")
    override fun setOnMarkerClickListener(callback1: Function1<*, *>?) {
        markerClickListener = callback1 as ((Any?) -> Any?)?
    }

    /**
     * A new settings object on every call.
     */
    override fun getUISettings(): UiSettingsApi = YoGoogleMapUISettingsInstanceClosure2x1(this)

    /**
     * The south-west corner comes from the view's bottom-left pixel and the north-east corner from
     * its top-right pixel.
     */
    override fun getVisibleRegion(): ConfigurationChangeEvent {
        val projection = getMapProjection()
        val southWest = projection.fromScreenLocation(ScreenPoint(0, height()))
        val northEast = projection.fromScreenLocation(ScreenPoint(width(), 0))
        return ConfigurationChangeEvent(southWest, northEast)
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun showErrorDialog() {
        // No dialog is shown over an activity that is already finishing.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity).setMessage("Google Maps is not available on this device")
            .setPositiveButton(android.R.string.ok, null).show()
    }

    override fun getSupportsSettingMinMaxZoom(): Boolean = true

    override fun isMapServiceAvailable(): Boolean = true

    companion object {
        /**
         * Edge of a tile in pixels, used for both the world size and the tile indices.
         */
        private const val TILE = 256.0
    }
}
