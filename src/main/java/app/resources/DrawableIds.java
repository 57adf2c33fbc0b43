/*
 * Holds two fixed int values in public, static, reassignable fields.
 */
package app.resources;

public abstract class DrawableIds {
    public static int iconDrawable = 2130837507;
    public static int bannerDrawable = 2130837508;
}
