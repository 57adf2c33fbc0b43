/*
 * Holds sixty-four literal int values named stringRes1 to stringRes64, followed by drawable fields
 * whose values come from yo.app.R.drawable when the class is initialized. Every field is public,
 * static and not final, so code anywhere may reassign one for all readers. The literals stay
 * whatever is written here. The R-based fields follow the generated R class.
 */
package app.resources;

public abstract class IconConstants {
    /**
     * From stringRes1 to stringRes26 the values rise with the number, so number order and value
     * order agree only up to stringRes26.
     */
    public static int stringRes1 = 2131231082;
    public static int stringRes2 = 2131231091;
    public static int stringRes3 = 2131231118;
    public static int stringRes4 = 2131231119;
    public static int stringRes5 = 2131231296;
    public static int stringRes6 = 2131231302;
    public static int stringRes7 = 2131231317;
    public static int stringRes8 = 2131231335;
    public static int stringRes9 = 2131231536;
    public static int stringRes10 = 2131231540;
    public static int stringRes11 = 2131231544;
    public static int stringRes12 = 2131231551;
    public static int stringRes13 = 2131231552;
    public static int stringRes14 = 2131231553;
    public static int stringRes15 = 2131231554;
    public static int stringRes16 = 2131231555;
    public static int stringRes17 = 2131231556;
    public static int stringRes18 = 2131231557;
    public static int stringRes19 = 2131231558;
    public static int stringRes20 = 2131231559;
    public static int stringRes21 = 2131231560;
    public static int stringRes22 = 2131231561;
    public static int stringRes23 = 2131231562;
    public static int stringRes24 = 2131231564;
    public static int stringRes25 = 2131231566;
    public static int stringRes26 = 2131231568;
    /**
     * From here to stringRes51 the lower and higher values alternate: odd-numbered fields hold the
     * smaller values and even-numbered ones the larger. A search by value can't assume the fields
     * are sorted.
     */
    public static int stringRes27 = 2131230853;
    public static int stringRes28 = 2131231569;
    public static int stringRes29 = 2131230917;
    public static int stringRes30 = 2131231570;
    public static int stringRes31 = 2131230919;
    public static int stringRes32 = 2131231571;
    public static int stringRes33 = 2131230930;
    public static int stringRes34 = 2131231572;
    public static int stringRes35 = 2131230944;
    public static int stringRes36 = 2131231573;
    public static int stringRes37 = 2131230949;
    public static int stringRes38 = 2131231574;
    public static int stringRes39 = 2131230959;
    public static int stringRes40 = 2131231575;
    public static int stringRes41 = 2131230960;
    public static int stringRes42 = 2131231577;
    public static int stringRes43 = 2131230964;
    public static int stringRes44 = 2131231580;
    public static int stringRes45 = 2131230967;
    public static int stringRes46 = 2131231581;
    public static int stringRes47 = 2131230983;
    public static int stringRes48 = 2131231583;
    public static int stringRes49 = 2131230987;
    public static int stringRes50 = 2131231584;
    public static int stringRes51 = 2131230990;
    /**
     * stringRes52 to stringRes64 rise with the number again. All of them fall between stringRes51
     * and stringRes1.
     */
    public static int stringRes52 = 2131231010;
    public static int stringRes53 = 2131231012;
    public static int stringRes54 = 2131231027;
    public static int stringRes55 = 2131231032;
    public static int stringRes56 = 2131231041;
    public static int stringRes57 = 2131231054;
    public static int stringRes58 = 2131231058;
    public static int stringRes59 = 2131231059;
    public static int stringRes60 = 2131231060;
    public static int stringRes61 = 2131231062;
    public static int stringRes62 = 2131231064;
    public static int stringRes63 = 2131231071;
    public static int stringRes64 = 2131231079;
    /**
     * These five take their values from yo.app.R.drawable rather than literals, so renaming a
     * drawable breaks compilation here rather than at the caller.
     */
    public static int action2 = yo.app.R.drawable.ic_action_2;
    public static int action16 = yo.app.R.drawable.ic_action_16;
    public static int action4096 = yo.app.R.drawable.ic_action_4096;
    public static int openLocation = yo.app.R.drawable.ic_open_location;
    public static int shareWeather = yo.app.R.drawable.ic_share_weather;

    /** Icons named by their callers (IconMap). */
    public static int reportWeatherIcon = yo.app.R.drawable.ic_report_weather;
    public static int shareIcon = yo.app.R.drawable.ic_share;
    public static int sendIcon = yo.app.R.drawable.ic_send;
    public static int oceanPromoIcon = yo.app.R.drawable.ocean_promo_512;
    public static int parisIcon = yo.app.R.drawable.paris_512;

    /** Icons named by their callers (CategoryActionsView, LocationViewHolder). */
    public static int restore = yo.app.R.drawable.ic_restore;
    public static int iconDay = yo.app.R.drawable.ic_location_day;
    public static int iconNight = yo.app.R.drawable.ic_location_night;
}
