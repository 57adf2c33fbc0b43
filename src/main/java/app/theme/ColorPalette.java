/*
 * Singleton holding four fixed colour tables as int arrays: twelve dark, twelve light, five accent
 * and seven pastel entries. The getters return the stored arrays themselves, not copies, so a
 * write through any of them changes the table for every caller.
 */
package app.theme;

public final class ColorPalette {
    public static final ColorPalette INSTANCE = new ColorPalette();

    // region colors
    private static final int[] darkColors = new int[]{0x00000000, 0x00000000, 0x002b241c, 0x002b241c, 0x002b241c, 0x00dec086, 0x00e4d89f, 0x00654f2b, 0x009b7d4e, 0x009b7d4e, 0x007c3d00, 0x00a96c31};

    private static final int[] lightColors = new int[]{0x00eeeeee, 0x00eeeeee, 0x00818080, 0x00cb3434, 0x005f925d, 0x00525c99, 0x002f3e70, 0x007aa4be, 0x002c5e7c, 0x00f1914b, 0x00e28787, 0x00ffeb67};

    private static final int[] accentColors = new int[]{0x00d0d0d0, 0x00464746, 0x0049658e, 0x00273955, 0x003d573c};

    /**
     * The first four entries share one value, and so do the next two.
     */
    private static final int[] pastelColors = new int[]{0x00eeeeee, 0x00eeeeee, 0x00eeeeee, 0x00eeeeee, 0x00d5bc91, 0x00d5bc91, 0x00c37300};
    // endregion

    private ColorPalette() {
    }

    public final int[] getLightColors() {
        return lightColors;
    }

    public final int[] getDarkColors() {
        return darkColors;
    }

    public final int[] getAccentColors() {
        return accentColors;
    }

    public final int[] getPastelColors() {
        return pastelColors;
    }
}
