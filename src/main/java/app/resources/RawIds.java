/*
 * Holds one fixed int value in a public, static, reassignable field.
 */
package app.resources;

public abstract class RawIds {
    public static int rawRes1 = 2131886095;
}
