/*
 * Exposes one fixed default limit, 20, through a static getter.
 */
package app.constants;

public abstract class Limits {
    private static final int DEFAULT_LIMIT = 20;

    public static final int getDefaultLimit() {
        return DEFAULT_LIMIT;
    }
}
