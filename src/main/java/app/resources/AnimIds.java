/*
 * Holds two fixed int values in public static fields that are not final.
 */
package app.resources;

public abstract class AnimIds {
    public static int enterAnimation = 2130771996;
    public static int exitAnimation = 2130771997;
}
