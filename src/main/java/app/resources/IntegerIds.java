package app.resources;

/**
 * Non-final static ints, so assignments elsewhere change them for every reader.
 */
public abstract class IntegerIds {
    public static int integerOne = 2131034121;
    public static int integerTwo = 2131034124;
    public static int integerThree = 2131034125;
}
