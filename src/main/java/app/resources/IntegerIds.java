package app.resources;

/**
 * Non-final static ints, so assignments elsewhere change them for every reader.
 */
public abstract class IntegerIds {
    public static int integerOne = 2131034121;
    public static int integerTwo = 2131034124;
    public static int integerThree = 2131034125;

    /** Whether web pages may be darkened by force in the night theme (a bool; AboutActivity). */
    public static int allowForceDark = yo.app.R.bool.allow_force_dark;
}
