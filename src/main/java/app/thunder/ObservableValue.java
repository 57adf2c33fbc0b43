/*
 * Holds an int that starts at 0 and fires changed only when setValue stores a different value.
 */
package app.thunder;

import rs.lib.mp.event.Signal;

public final class ObservableValue {
    private int value;
    public Signal changed = new Signal(false);

    public final void setValue(int valueToSet) {
        if (this.value == valueToSet) return;
        this.value = valueToSet;
        this.changed.dispatch(null);
    }
}
