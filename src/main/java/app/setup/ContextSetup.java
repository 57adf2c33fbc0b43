/*
 * Provides a static initialize hook taking a Context; its body does nothing.
 */
package app.setup;

import android.content.Context;

public abstract class ContextSetup {
    public static void initialize(Context context) {}
}
