/*
 * Mutable set of flags that records which parts of the location manager's state changed. It has
 * one flag each for home, recents, last geo location, selection and all. toString prints them one
 * per line.
 */
package yo.lib.mp.model.location;

import kotlin.text.StringsKt;

public final class LocationManagerDelta {
    /**
     * Public field with no accessor, unlike the other flags.
     */
    public boolean home;
    private boolean recents;
    private boolean lastGeoLocation;
    private boolean selection;
    private boolean all;

    public final boolean getRecents() {
        return this.recents;
    }

    public final void setRecents(boolean recents) {
        this.recents = recents;
    }

    public final boolean getLastGeoLocation() {
        return this.lastGeoLocation;
    }

    public final void setLastGeoLocation(boolean lastGeoLocation) {
        this.lastGeoLocation = lastGeoLocation;
    }

    public final boolean getSelection() {
        return this.selection;
    }

    public final void setSelection(boolean selection) {
        this.selection = selection;
    }

    public final boolean getAll() {
        return this.all;
    }

    public final void setAll(boolean all) {
        this.all = all;
    }

    @Override
    public String toString() {
        // trimIndent drops the first and last blank lines and the shared indentation. This leaves
        // five lines such as "all=false", in the order all, selection, lastGeoLocation, home,
        // recents.
        return StringsKt.trimIndent("\n            all=" + this.all + "\n            selection=" + this.selection + "\n            lastGeoLocation=" + this.lastGeoLocation + "\n            home=" + this.home + "\n            recents=" + this.recents + "\n            ");
    }
}
