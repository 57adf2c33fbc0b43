/*
 * Holds eleven int values, numbered colorRes1 to colorRes11. Their values rise with the number.
 * The fields are public, static and not final, so any assignment elsewhere changes what every
 * reader sees.
 */
package app.resources;

public abstract class ColorIds {
    public static int colorRes1 = 2131099729;
    public static int colorRes2 = 2131099734;
    public static int colorRes3 = 2131100514;
    public static int colorRes4 = 2131100515;
    public static int colorRes5 = 2131100525;
    public static int colorRes6 = 2131100531;
    public static int colorRes7 = 2131100549;
    public static int colorRes8 = 2131100571;
    public static int colorRes9 = 2131100573;
    public static int colorRes10 = 2131100576;
    public static int colorRes11 = 2131100586;
}
