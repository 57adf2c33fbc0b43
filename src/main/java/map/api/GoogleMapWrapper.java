/*
 * Contract that a map implementation fulfils for the rest of the app: camera moves, marker and
 * tile-overlay creation, zoom bounds, screen projection, click and camera listeners, style
 * loading, and the start, stop and dispose lifecycle. Markers, projection and UI toggles come back
 * as MarkerApi, ProjectionApi and UiSettingsApi, so callers work against these interfaces rather
 * than a concrete map type.
 */
package map.api;

import kotlin.jvm.functions.Function1;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import tiles.TileOverlay;
import tiles.TileOverlayOptions;

public interface GoogleMapWrapper {

    /**
     * One of two camera overloads: this one takes a float and an instant flag, and the other takes
     * an int duration.
     */
    void moveCamera(Scene update, float anim, boolean instant);

    void moveCamera(Scene update, int duration);

    Signal getOnMapReady();

    void setOnCameraChangeListener(EventListener listener);

    CameraPosition getCameraPosition();

    void dispose();

    TileOverlay addTileOverlay(TileOverlayOptions options);

    MarkerApi addMarkerFromResource(MarkerOptions markerOptions);

    MarkerApi addMarkerFromBitmap(MarkerOptions markerOptions);

    void createMapAndLoadAsync(int i);

    boolean isInvisibleOverlayTileLoadAllowed();

    void setMaxZoom(int zoom);

    int getMaxZoom();

    void setMinZoom(int zoom);

    int getMinZoom();

    ProjectionApi getMapProjection();

    void loadStyle(int styleId);

    boolean getApplyTransparencyToTiles();

    void setOnMapClickListener(Function1 callback1);

    void setOnMarkerClickListener(Function1 callback1);

    UiSettingsApi getUISettings();

    ConfigurationChangeEvent getVisibleRegion();

    void onStart();

    void onStop();

    void showErrorDialog();

    boolean getSupportsSettingMinMaxZoom();

    boolean isMapServiceAvailable();
}
