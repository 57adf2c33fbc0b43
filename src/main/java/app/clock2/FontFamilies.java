/*
 * Singleton returning fixed font family names: a light variant and the default sans-serif family.
 */
package app.clock2;

public final class FontFamilies {
    public static final FontFamilies instance = new FontFamilies();

    public final String getLightFamily() {
        return "sans-serif-light";
    }

    public final String getDefaultFamily() {
        return defaultFamily;
    }

    private FontFamilies() {
    }

    private static final String defaultFamily = "sans-serif";
}
