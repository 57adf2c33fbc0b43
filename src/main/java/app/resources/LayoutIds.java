/*
 * Holds one fixed int value in a public, static, reassignable field.
 */
package app.resources;

public abstract class LayoutIds {
    public static int mainLayout = 2130969777;
}
