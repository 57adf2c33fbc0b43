package icons;

import yo.app.R;

/**
 * Weather icons of the widgets and their substitutes in the "shape" and "colorBright" icon sets.
 * RANGE_ICON_START..RANGE_ICON_END is an inclusive range of ids (aapt numbers drawables by name).
 */
public final class IconConstants {
    public static final int ICON_SIZE = 64;
    public static final int ABOUT_ICON = R.drawable.ic_about_white_48dp;
    public static final int SHAPE_SOURCE_ICON = R.drawable.weather_icon_clear;
    /** The current weather icon shown until a provider's weather is in (WeatherFragment). */
    public static final int CURRENT_WEATHER_ICON = R.drawable.weather_icon_clear;
    public static final int SHAPE_ICON = R.drawable.weather_icon_clear_shape;
    public static final int FIRST_ICON = R.drawable.weather_icon_1;
    public static final int FIRST_ICON_BRIGHT = R.drawable.weather_icon_1_bright;
    public static final int SECOND_ICON = R.drawable.weather_icon_2;
    public static final int SECOND_ICON_BRIGHT = R.drawable.weather_icon_2_bright;
    public static final int THIRD_ICON = R.drawable.weather_icon_3;
    public static final int THIRD_ICON_BRIGHT = R.drawable.weather_icon_3_bright;
    public static final int FOURTH_ICON = R.drawable.weather_icon_4;
    public static final int FOURTH_ICON_BRIGHT = R.drawable.weather_icon_4_bright;
    public static final int FIFTH_ICON = R.drawable.weather_icon_5;
    public static final int FIFTH_ICON_BRIGHT = R.drawable.weather_icon_5_bright;
    public static final int SIXTH_ICON = R.drawable.weather_icon_6;
    public static final int SIXTH_ICON_BRIGHT = R.drawable.weather_icon_6_bright;
    public static final int SEVENTH_ICON = R.drawable.weather_icon_7;
    public static final int SEVENTH_ICON_BRIGHT = R.drawable.weather_icon_7_bright;
    public static final int EIGHTH_ICON = R.drawable.weather_icon_8;
    public static final int EIGHTH_ICON_BRIGHT = R.drawable.weather_icon_8_bright;
    public static final int RANGE_ICON_START = R.drawable.weather_icon_range_1;
    public static final int RANGE_ICON_END = R.drawable.weather_icon_range_3;
    public static final int RANGE_ICON_BRIGHT = R.drawable.weather_icon_range_bright;
    /** Sample of the "colorBright" icon set (widget theme editor). */
    public static final int COLOR_BRIGHT_ICON = R.drawable.weather_icon_1_bright;
    /** Doodle over the checker placeholder of a solid landscape (CheckerDrawable). */
    public static final int overlayIcon = R.drawable.ic_overlay;

    /** The app's own icon and the icon standing for the weather (startup resource check). */
    public static final int icYowindow = R.drawable.ic_yowindow;
    public static final int weatherIcon = R.drawable.weather_icon_1;
    /** Catalogue pictures of the Station and Ocean landscapes. */
    public static final int landscapeStation = R.drawable.landscape_station;
    public static final int landscapeOcean = R.drawable.landscape_ocean;

    private IconConstants() {
    }
    public static final int rewardVideoIcon = R.drawable.ic_reward_video;
}
