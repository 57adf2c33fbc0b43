package app.horse;

import rs.lib.mp.gl.actor.ActorObject;

/**
 * Per-view settings held in public mutable fields; the duration defaults to 500 ms.
 */
public final class ViewSettings {
    public boolean enabled = true;
    public float momentScale;
    public boolean shadeVisible;
    public float durationMs = 500;
    public float offsetX;
    /** The walking area's bounds in landscape units, and whether the horse may leave past each edge. */
    public float left;
    public float right;
    public boolean isLeftOpen;
    public boolean isRightOpen;
    /** The ground line of the area (the horses' world y), in landscape units. */
    public float offsetY;
    public boolean visible = true;

    /**
     * Always returns null, so callers get no actor from this class.
     */
    public final ActorObject getActor() {
        return null;
    }
}
