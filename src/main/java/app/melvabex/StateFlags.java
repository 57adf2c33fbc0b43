/*
 * Holds two independent flags, ready and active, each readable and writable both as a public field
 * and through its getter and setter.
 */
package app.melvabex;

public final class StateFlags {
    public boolean ready;
    public boolean active;

    public final boolean isReady() {
        return this.ready;
    }

    public final void setReady(boolean value) {
        this.ready = value;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean value) {
        this.active = value;
    }
}
