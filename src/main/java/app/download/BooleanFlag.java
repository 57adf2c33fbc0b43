/*
 * Process-wide boolean with a change signal. setFlag dispatches the signal only when the value
 * really changes, and the single instance exposes that signal to listeners.
 */
package app.download;

import rs.lib.mp.event.Signal;

public final class BooleanFlag {
    public final static BooleanFlag instance = new BooleanFlag();
    private static boolean flag;
    private static Signal changed;

    public static boolean get() {
        return flag;
    }

    public static final boolean getFlag() {
        return flag;
    }

    public static final void setFlag(boolean value) {
        // Setting the same value again returns early, so listeners hear only real transitions.
        if (flag == value) {
            return;
        }
        flag = value;
        changed.dispatch(null);
    }

    public final Signal getChanged() {
        return changed;
    }

    private BooleanFlag()
    {
    }

    static {
        changed = new Signal(false);
    }
}
