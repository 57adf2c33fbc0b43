/*
 * Holds shared UI color values as int constants, written in decimal or hex, plus one alpha value.
 * The private constructor leaves INSTANCE as the only instance.
 */
package yo.lib.mp.model.ui;

public final class YoColor {
    public static final int ERROR_COLOR = 14818589;

    public static final int ERROR_COLOR_NOT_PROVIDED = 5921370;

    public static final int OUTDATED_WEATHER_COLOR = 8469761;

    /**
     * indicates data is from personal weather station
     */
    public static final int PWS_DATA_COLOR = 9795;

    /**
     * Has the same value as ATTENTION_RED, so changing one does not change the other.
     */
    public static final int HOLIDAY_RED = 11475200;

    public static final int ATTENTION_RED = 11475200;

    public static final int BRAND_COLOR = 1146545;

    public static final int NEW_FEATURE_COLOR = 240154;

    public final static int ORANGE = 0xe7a80e;

    /**
     * A float alpha, not a color.
     */
    public final static float DENSE_HUD_ALPHA = 0.9f;

    public final static int UI_BUTTON_COLOR = 0x4B8AC5;

    /**
     * Has the same value as GREEN_HIGHLIGHT.
     */
    public final static int HIGHLIGHT = 0x6A9343;

    public final static int HEART_COLOR = 0xed4956;

    public static final int SALE_HIGHLIGHT = 0xffA70D;

    public static final int FOCUS_DAY = 0x2b6794;

    public static final int LIVE = 0x2fa900;
    public static final int FOCUS_NIGHT = 0x1B3853;
    public static final int CALENDAR_WEATHER = 0xd1d5e7;
    /**
     * Has the same value as HIGHLIGHT, so both must be kept in step by hand.
     */
    public static final int GREEN_HIGHLIGHT = 0x6A9343;
    public static final int GREEN_DARK_HIGHLIGHT = 0x355219;

    public static final YoColor INSTANCE = new YoColor();

    private YoColor() {
    }
}
