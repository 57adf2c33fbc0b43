/*
 * Holds string names of UI images as constants. Code looks images up by these strings, not by the
 * constant names, and several values differ from their names, such as MAP being "map_grey". The
 * private constructor leaves INSTANCE as the only instance.
 */
package yo.lib.mp.model.ui;

public final class YoWindowImages {
    public static final YoWindowImages INSTANCE = new YoWindowImages();
    public static final String LANDSCAPE = "landscape";
    /**
     * Three constants here, MAP, RADAR and WEATHER, name "_grey" images.
     */
    public static final String MAP = "map_grey";
    public static final String PARIS = "paris";
    public static final String VENICE_WATER = "venice_water";
    public static final String LOCATION_CITY = "location_city";
    public static final String RADAR = "radar_grey";
    public static final String WEATHER = "cloud_queue_grey";
    /**
     * Lookups use this exact string, so it must keep its spelling.
     */
    public static final String REPORT_WEATHER = "report_weater";
    public static final String ALL_LANDSCAPES_AVAILABLE = "all_landscapes_available";
    public static final String OPEN_ANY_LANDSCAPE = "open_any_landscape";
    public static final String NEW_YORK_NO_ADS = "new_york_no_ads";
    public static final String RADAR_PREVIEW = "radar_preview";
    public static final String WALLPAPER = "wallpaper";
    /**
     * The value is "eiffel_tower", not a name built from the constant.
     */
    public static final String AUTHOR_LANDSCAPE = "eiffel_tower";
    public static final String YOWINDOW_SQUARE = "yowindow_square";
    public static final String YOWINDOW_CIRCLE = "yowindow_circle";
    public static final String AMBULANCE = "ambulance";
    public static final String TEMPERATURE_STATUS = "temperature_status";
    public static final String OCEAN_PROMO_512 = "ocean_promo_512";
    public static final String HEART = "heart";
    public static final String SEND = "send";
    public static final String CAKE = "cake";
    /**
     * The value carries a "_welcome" suffix that the constant name lacks.
     */
    public static final String EGG_HUNT = "egg_hunt_welcome";
    public static final String FILLWORDS = "fillwords";
    public static final String SBER_GRADIENT = "sber_gradient";
    public static final String SHARE = "share";
    public static final String SETTINGS = "settings";
    public static final String REFRESH = "refresh";

    private YoWindowImages() {
    }
}
