/*
 * Holds two one-element int arrays and two int fields left at 0.
 */
package app.resources;

public abstract class ArrayIds {
    public static int[] primaryArrayIds = new int[]{2130969813};

    public static int[] secondaryArrayIds = new int[]{2130969813};

    public static int primaryArrayId;

    public static int secondaryArrayId;
}
