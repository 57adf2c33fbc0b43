/*
 * Singleton holding fixed colour tables as int arrays, plus single accent and secondary values.
 * Each array getter returns the stored array itself, not a copy, so a caller that writes into it
 * changes the table for every other caller. Several tables repeat values from one another, but
 * each is a separate array, so an edit to one never carries over to the rest.
 */
package app.theme;

public final class DefaultColorScheme {
    public static final DefaultColorScheme INSTANCE = new DefaultColorScheme();

    // region colors
    private static final int[] textColors = new int[]{0x00eeeeee, 0x00eeeeee, 0x00eeeeee, 0x00eeeeee, 0x00505050, 0x00818080, 0x00705943, 0x004f874c, 0x006b8e47, 0x002f3e70, 0x004369a2, 0x00920a10, 0x00c4a56f, 0x00e4d361, 0x00d38a56};

    /**
     * getAccentColor returns this value directly.
     */
    private static int accentColor = 0x00dda460;

    private static int secondaryColor = 0x00cbccc3;

    /**
     * Twenty-six entries in runs of repeated values: seven, six and five alike at the start, then
     * shorter runs.
     */
    private static final int[] panelColors = new int[]{0x002b241c, 0x002b241c, 0x002b241c, 0x002b241c, 0x002b241c, 0x002b241c, 0x002b241c, 0x00e6ddbd, 0x00e6ddbd, 0x00e6ddbd, 0x00e6ddbd, 0x00e6ddbd, 0x00e6ddbd, 0x0084632d, 0x0084632d, 0x0084632d, 0x0084632d, 0x0084632d, 0x00cbccc3, 0x00cbccc3, 0x00aeafa7, 0x007c3d00, 0x00a96c31, 0x00a96c31, 0x00ec8838, 0x00ec8838};

    private static final int[] shadowColors = new int[]{0x00eeeeee, 0x0038545e, 0x00464d5b, 0x00818282, 0x00414141, 0x006f5448};

    private static final int[] dimColors = new int[]{0x00303030, 0x00303030, 0x00303030, 0x00303030, 0x00555555, 0x00555555, 0x00888888, 0x00888888, 0x00745d38, 0x0097753e, 0x00ada18e};

    /**
     * Only indexes 0 and 1 exist.
     */
    private static final int[] captionColors = new int[]{0x00303030, 0x00f43939};

    /**
     * Shares dimColors' first eight entries and its last three, but inserts two values at indexes
     * 8 and 9. From there on the positions are shifted by two: dimColors[8] and
     * highlightColors[10] both hold 0x00745d38.
     */
    private static final int[] highlightColors = new int[]{0x00303030, 0x00303030, 0x00303030, 0x00303030, 0x00555555, 0x00555555, 0x00888888, 0x00888888, 0x00425042, 0x00495d7a, 0x00745d38, 0x0097753e, 0x00ada18e};

    private static final int[] linkColors = new int[]{0x00e0e0e0, 0x00505050, 0x00d38a56, 0x003b5188, 0x004f6c4e};

    private static final int[] hintColors = new int[]{0x00555555, 0x00555555, 0x00555555, 0x00555555, 0x00765220, 0x003a4254, 0x00435461, 0x00536472};

    /**
     * Eight entries arranged in runs of two, four and two.
     */
    private static final int[] overlayColors = new int[]{0x00101010, 0x00101010, 0x00eeeeee, 0x00eeeeee, 0x00eeeeee, 0x00eeeeee, 0x00d5bc91, 0x00d5bc91};

    private static final int[] contrastColors = new int[]{0x00ffffff, 0x00ada18e};

    /**
     * Holds a single entry, so only index 0 is valid. The same is true of lightBackgroundColors.
     */
    private static final int[] separatorColors = new int[]{0x00101010};

    /**
     * The first seven entries match those of NightColorPalette's nightColors.
     */
    private static final int[] dividerColors = new int[]{0x00088888, 0x00088888, 0x00088888, 0x00088888, 0x00414141, 0x00414141, 0x00414141, 0x001b622f, 0x00444d80, 0x006c4410};

    /**
     * Matches linkColors entry for entry, but as a separate array: changing one leaves the other
     * as it is.
     */
    private static final int[] iconColors = new int[]{0x00e0e0e0, 0x00505050, 0x00d38a56, 0x003b5188, 0x004f6c4e};

    private static final int[] selectionColors = new int[]{0x0091835a, 0x00667869, 0x0068623c, 0x0048503a};

    private static final int[] lightBackgroundColors = new int[]{0x00eeeeee};

    /**
     * All five values also appear in ColorPalette's lightColors, at indexes 5, 6, 7, 8 and 10.
     */
    private static final int[] buttonColors = new int[]{0x00525c99, 0x002f3e70, 0x007aa4be, 0x002c5e7c, 0x00e28787};
    // endregion

    private DefaultColorScheme() {
    }

    public final int[] getTextColors() {
        return textColors;
    }

    public final int[] getCaptionColors() {
        return captionColors;
    }

    public final int[] getButtonColors() {
        return buttonColors;
    }

    public final int[] getLightBackgroundColors() {
        return lightBackgroundColors;
    }

    public final int[] getDimColors() {
        return dimColors;
    }

    public final int[] getSeparatorColors() {
        return separatorColors;
    }

    public final int[] getHighlightColors() {
        return highlightColors;
    }

    public final int getAccentColor() {
        return accentColor;
    }

    public final int[] getPanelColors() {
        return panelColors;
    }

    public final int[] getSelectionColors() {
        return selectionColors;
    }

    public final int[] getHintColors() {
        return hintColors;
    }

    public final int[] getLinkColors() {
        return linkColors;
    }

    public final int[] getIconColors() {
        return iconColors;
    }

    public final int[] getOverlayColors() {
        return overlayColors;
    }

    public final int[] getContrastColors() {
        return contrastColors;
    }

    public final int[] getDividerColors() {
        return dividerColors;
    }

    public final int[] getShadowColors() {
        return shadowColors;
    }
}
