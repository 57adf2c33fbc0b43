/*
 * Toggles for the map's rotate gestures and zoom controls.
 */
package map.api;

public interface UiSettingsApi {

    void setRotateGesturesEnabled(boolean enabled);

    void setZoomControlsEnabled(boolean enabled);
}
