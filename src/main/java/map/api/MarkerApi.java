package map.api;

/**
 * Handle to a marker that has been added to the map.
 */
public interface MarkerApi {

    void setVisible(boolean visible);

    String getId();

    boolean isVisible();

    /**
     * Opens the marker's info bubble.
     */
    void showBubble();
}
