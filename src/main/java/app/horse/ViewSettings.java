package app.horse;

import rs.lib.mp.gl.actor.Actor;

/**
 * Per-view settings held in public mutable fields; the duration defaults to 500 ms.
 */
public final class ViewSettings {
    public boolean enabled = true;
    public float momentScale;
    public boolean shadeVisible;
    public float durationMs = 500;
    public float offsetX;

    /**
     * Always returns null, so callers get no actor from this class.
     */
    public final Actor getActor() {
        return null;
    }
}
