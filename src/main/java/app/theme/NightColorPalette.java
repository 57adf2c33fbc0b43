/*
 * Singleton holding four fixed night colour tables as int arrays. The getters hand out the stored
 * arrays, not copies, so a write through one is seen by every caller.
 */
package app.theme;

public final class NightColorPalette {
    public static final NightColorPalette INSTANCE = new NightColorPalette();

    // region colors
    private static final int[] bodyColors = new int[]{0x00555555, 0x00ffffff, 0x00222222, 0x00b64545, 0x00bb3d20, 0x005f925d, 0x00425042, 0x00525c99, 0x002f3e70, 0x007aa4be, 0x002c5e7c, 0x00f1a328, 0x00bfa6ad, 0x00ada18e, 0x00eee785};

    /**
     * Thirteen entries. The first seven share one value, and the last two share another.
     */
    private static final int[] cardColors = new int[]{0x00222222, 0x00222222, 0x00222222, 0x00222222, 0x00222222, 0x00222222, 0x00222222, 0x004c2f07, 0x004c2f07, 0x007a0b0b, 0x00630909, 0x00dddddd, 0x00dddddd};

    private static final int[] headerColors = new int[]{0x00303030, 0x00303030, 0x00303030, 0x00303030, 0x00b64545, 0x002f3e70, 0x00ada18e};

    /**
     * Sixteen entries. The first seven match DefaultColorScheme's dividerColors, but as a separate
     * array.
     */
    private static final int[] nightColors = new int[]{0x00088888, 0x00088888, 0x00088888, 0x00088888, 0x00414141, 0x00414141, 0x00414141, 0x00795628, 0x00795628, 0x00ea4f4f, 0x005ba059, 0x006b9e7a, 0x00cf611f, 0x00795628, 0x00906b93, 0x00f1d019};
    // endregion

    private NightColorPalette() {
    }

    public final int[] getCardColors() {
        return cardColors;
    }

    public final int[] getBodyColors() {
        return bodyColors;
    }

    public final int[] getHeaderColors() {
        return headerColors;
    }

    public final int[] getNightColors() {
        return nightColors;
    }
}
