package rs.lib.mp.pixi;

import color.ColorTransforms;
import core.MainThread;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadManager;

/**
 * A node of the display tree: position, scale, rotation around a pivot, alpha, visibility, colour
 * transform, parent and stage. World values (transform, alpha, visibility, clip rect, enabled) are
 * derived from the parent and computed lazily once invalidated.
 * <p>
 * The local transform maps (px, py) to (a*px + c*py + tx, b*px + d*py + ty); matrices are stored
 * row-major as [a, c, tx, b, d, ty], the layout that MatrixUtil and the batch renderer read.
 * <p>
 * Written in Java: its subclasses in Kotlin override the accessors as functions (getStageRoot,
 * getCompositeColorTransform) while callers use them as properties.
 */
public class DisplayObject {
    private String name;
    private DisplayContainer parent;
    private PixiStage stageRoot;

    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float pivotX;
    private float pivotY;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean interactive;
    private boolean renderable = true;
    private boolean hit;
    private float pseudoZ = Float.NaN;

    private Rect2 hitRect;
    private Rect2 clipRect;
    private DisplayObject mask;

    private final float[] localTransform = MatrixUtil.INSTANCE.identity3x3();
    /**
     * The world transform as last computed; subclasses read it after updateWorldTransform.
     */
    protected final float[] _worldTransform = MatrixUtil.INSTANCE.identity3x3();
    private float[] customTransform;
    private float worldAlpha = 1f;
    private boolean worldVisible = true;
    private boolean worldEnabled = true;
    private final Rect2 worldClipRect = new Rect2();

    private boolean worldTransformInvalid = true;
    private boolean worldAlphaInvalid = true;
    private boolean worldVisibleInvalid = true;
    private boolean worldClipRectInvalid = true;
    private boolean colorTransformInvalid = true;

    private float[] colorTransform;
    private float[] compositeColorTransform;

    private boolean disposed;
    private int color = 0xffffff;
    private boolean updateEnabled;
    private Object data;

    /**
     * Pointer events that reach this object while it is interactive.
     */
    public final Signal<RsMotionEvent> onMotion = new Signal<>();

    public DisplayObject() {
    }

    // --- identity and tree -------------------------------------------------------------------

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DisplayContainer getParent() {
        return parent;
    }

    /** The parent; throws when the object is in no container. */
    public DisplayContainer requireParent() {
        if (parent == null) throw new IllegalStateException("parent is null, name=" + name);
        return parent;
    }

    public void setParent(DisplayContainer parent) {
        this.parent = parent;
    }

    /**
     * The stage this object is shown on, or null while it is not on a stage.
     */
    public PixiStage getStageRoot() {
        return stageRoot;
    }

    /**
     * Moves the object onto a stage or off it; doStageRemoved runs while the old stage is still
     * set (its handlers detach from that stage), then doStageAdded for the new one.
     */
    public void setStageRoot(PixiStage stage) {
        if (stageRoot == stage) return;
        PixiStage old = stageRoot;
        if (old != null) {
            doStageRemoved();
            stageRoot = null;
        }
        stageRoot = stage;
        if (stage != null) {
            doStageAdded();
        }
    }

    public PixiStage getStage() {
        return stageRoot;
    }

    /**
     * Sets the stage without the added/removed hooks; the stage uses it for itself.
     */
    public void setStage(PixiStage stage) {
        stageRoot = stage;
    }

    public PixiStage requireStage() {
        PixiStage s = getStage();
        if (s == null) throw new IllegalStateException("stage is null, name=" + name);
        return s;
    }

    public boolean isOnStage() {
        return getStage() != null;
    }

    /**
     * The controller of the thread the display tree lives on: the stage's renderer thread, else the
     * controller of the calling thread, else the main thread.
     */
    public ThreadController getThreadController() {
        PixiStage s = getStage();
        if (s != null) {
            try {
                return s.getRenderer().getThreadController();
            } catch (kotlin.UninitializedPropertyAccessException e) {
                // the renderer has no GL thread yet
            }
        }
        ThreadController c = ThreadManager.current();
        return c != null ? c : MainThread.getInstance();
    }

    public void afterAdded() {
        doAdded();
    }

    public void afterRemoved() {
        doRemoved();
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    /**
     * Called when the stage content is dragged; containers pass it on to their children.
     */
    public void dragged() {
    }

    // --- geometry ---------------------------------------------------------------------------

    public float getX() {
        return x;
    }

    public void setX(float value) {
        if (x == value) return;
        x = value;
        invalidateWorldTransform(false);
    }

    public float getY() {
        return y;
    }

    public void setY(float value) {
        if (y == value) return;
        y = value;
        invalidateWorldTransform(false);
    }

    public void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float value) {
        if (scaleX == value) return;
        scaleX = value;
        invalidateWorldTransform(false);
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float value) {
        if (scaleY == value) return;
        scaleY = value;
        invalidateWorldTransform(false);
    }

    /**
     * Sets scaleX and scaleY to the same value.
     */
    /**
     * The uniform scale (the x scale).
     */
    public float getScale() {
        return scaleX;
    }

    public void setScale(float value) {
        setScaleX(value);
        setScaleY(value);
    }

    /**
     * Rotation in radians, clockwise on screen (y points down).
     */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float value) {
        if (rotation == value) return;
        rotation = value;
        invalidateWorldTransform(false);
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float value) {
        if (pivotX == value) return;
        pivotX = value;
        invalidateWorldTransform(false);
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float value) {
        if (pivotY == value) return;
        pivotY = value;
        invalidateWorldTransform(false);
    }

    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float value) {
        pseudoZ = value;
    }

    /**
     * A transform that replaces the one built from position, scale, rotation and pivot; null
     * returns to the built one.
     */
    public void setCustomTransform(float[] m) {
        customTransform = m;
        invalidateWorldTransform(false);
    }

    public float[] getCustomTransform() {
        return customTransform;
    }

    /** The custom transform's values were changed in place: the world transform is redone. */
    public void customTransformUpdated() {
        invalidateWorldTransform(false);
    }

    public float[] getLocalTransform() {
        if (customTransform != null) {
            System.arraycopy(customTransform, 0, localTransform, 0, 6);
            return localTransform;
        }
        float cos = 1f;
        float sin = 0f;
        if (rotation != 0f) {
            cos = (float) Math.cos(rotation);
            sin = (float) Math.sin(rotation);
        }
        float a = cos * scaleX;
        float b = sin * scaleX;
        float c = -sin * scaleY;
        float d = cos * scaleY;
        float[] m = localTransform;
        m[0] = a;
        m[1] = c;
        m[2] = x - (a * pivotX + c * pivotY);
        m[3] = b;
        m[4] = d;
        m[5] = y - (b * pivotX + d * pivotY);
        return m;
    }

    public boolean isWorldTransformInvalid() {
        return worldTransformInvalid;
    }

    public void invalidateWorldTransform(boolean deep) {
        worldTransformInvalid = true;
        worldClipRectInvalid = true;
    }

    /**
     * The transform from this object's coordinates to the stage's, brought up to date first.
     */
    public float[] getWorldTransform() {
        if (worldTransformInvalid) {
            updateWorldTransform();
        }
        return _worldTransform;
    }

    /**
     * Recomputes the world transform from the parent's and the local one.
     */
    protected void updateWorldTransform() {
        float[] l = getLocalTransform();
        float[] w = _worldTransform;
        if (parent == null) {
            System.arraycopy(l, 0, w, 0, 6);
        } else {
            float[] p = parent.getWorldTransform();
            w[0] = p[0] * l[0] + p[1] * l[3];
            w[1] = p[0] * l[1] + p[1] * l[4];
            w[2] = p[0] * l[2] + p[1] * l[5] + p[2];
            w[3] = p[3] * l[0] + p[4] * l[3];
            w[4] = p[3] * l[1] + p[4] * l[4];
            w[5] = p[3] * l[2] + p[4] * l[5] + p[5];
        }
        worldTransformInvalid = false;
        doUpdateTransform();
    }

    /**
     * Brings the world transform up to date; run for the whole tree before each frame. An object
     * with update enabled runs its doUpdateTransform hook on every call, not only after a change.
     */
    public void updateTransform() {
        if (worldTransformInvalid) {
            updateWorldTransform();
        } else if (updateEnabled) {
            doUpdateTransform();
        }
    }

    public boolean isUpdateEnabled() {
        return updateEnabled;
    }

    public void setUpdateEnabled(boolean value) {
        updateEnabled = value;
    }

    /**
     * Hook that runs after the world transform was recomputed.
     */
    protected void doUpdateTransform() {
    }

    public Point2 localToGlobal(Point2 p) {
        return localToGlobal(p, new Point2());
    }

    public Point2 localToGlobal(Point2 p, Point2 out) {
        float[] m = getWorldTransform();
        float px = p.x;
        float py = p.y;
        out.x = m[0] * px + m[1] * py + m[2];
        out.y = m[3] * px + m[4] * py + m[5];
        return out;
    }

    public Point2 globalToLocal(Point2 p) {
        return globalToLocal(p, new Point2());
    }

    public Point2 globalToLocal(Point2 p, Point2 out) {
        float[] m = getWorldTransform();
        float det = m[0] * m[4] - m[1] * m[3];
        float px = p.x - m[2];
        float py = p.y - m[5];
        if (det == 0f) {
            out.x = 0f;
            out.y = 0f;
            return out;
        }
        out.x = (m[4] * px - m[1] * py) / det;
        out.y = (m[0] * py - m[3] * px) / det;
        return out;
    }

    /**
     * The global scale along x, the length of the transformed unit x vector.
     */
    public float getGlobalScale() {
        float[] m = getWorldTransform();
        return (float) Math.sqrt(m[0] * m[0] + m[3] * m[3]);
    }

    public float distanceLocalToGlobal(float d) {
        return d * getGlobalScale();
    }

    public Rect2 rectLocalToGlobal(Rect2 r) {
        return rectLocalToGlobal(r, new Rect2());
    }

    /**
     * The axis-aligned bounds of the transformed rectangle.
     */
    public Rect2 rectLocalToGlobal(Rect2 r, Rect2 out) {
        return transformRect(getWorldTransform(), r, out, false);
    }

    public Rect2 rectGlobalToLocal(Rect2 r) {
        return rectGlobalToLocal(r, new Rect2());
    }

    public Rect2 rectGlobalToLocal(Rect2 r, Rect2 out) {
        return transformRect(getWorldTransform(), r, out, true);
    }

    private Rect2 transformRect(float[] m, Rect2 r, Rect2 out, boolean inverse) {
        float[] xs = {r.getX(), r.getX() + r.getWidth(), r.getX() + r.getWidth(), r.getX()};
        float[] ys = {r.getY(), r.getY(), r.getY() + r.getHeight(), r.getY() + r.getHeight()};
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        Point2 p = new Point2();
        for (int i = 0; i < 4; i++) {
            p.x = xs[i];
            p.y = ys[i];
            if (inverse) globalToLocal(p, p);
            else {
                float px = p.x, py = p.y;
                p.x = m[0] * px + m[1] * py + m[2];
                p.y = m[3] * px + m[4] * py + m[5];
            }
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        out.set(minX, minY, maxX - minX, maxY - minY);
        return out;
    }

    // --- hit testing and input --------------------------------------------------------------

    public Rect2 getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rect2 value) {
        hitRect = value;
    }

    /**
     * Whether this object has an area of its own to test; plain objects have one only through
     * their hit rect.
     */
    public boolean wantHitTest() {
        return hitRect != null;
    }

    /**
     * The own area in local coordinates, or null when there is none.
     */
    protected Rect2 getLocalHitArea() {
        return hitRect;
    }

    /**
     * Whether the global point falls inside this object's own area.
     */
    public boolean globalHitTest(float gx, float gy) {
        Rect2 area = getLocalHitArea();
        if (area == null) return false;
        // Scaled to nothing (e.g. a zero-width stretch of a skin), it covers no point.
        float[] m = getWorldTransform();
        if (m[0] * m[4] - m[1] * m[3] == 0f) return false;
        Point2 p = globalToLocal(new Point2(gx, gy));
        return area.contains(p.x, p.y);
    }

    /** Same as isInteractive() (read as the property "interactive"). */
    public boolean getInteractive() {
        return isInteractive();
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean value) {
        interactive = value;
    }

    public boolean getHit() {
        return hit;
    }

    /**
     * Whether the pointer was over this object at the last event it received.
     */
    public boolean isHit() {
        return hit;
    }

    public void setHit(boolean value) {
        hit = value;
    }

    public Signal<RsMotionEvent> getOnMotion() {
        return onMotion;
    }

    /**
     * Delivers a pointer event to this object: the doMotion hook, then the onMotion listeners.
     */
    public void motion(RsMotionEvent e) {
        doMotion(e);
        onMotion.dispatch(e);
    }

    protected void doMotion(RsMotionEvent e) {
    }

    // --- visibility, alpha, enabled, clip ----------------------------------------------------

    public boolean isVisible() {
        return visible;
    }

    /** The same as isVisible(), so that Kotlin reads it as the property "visible". */
    public boolean getVisible() {
        return visible;
    }

    private float distanceMeters = Float.NaN;

    /** How far away the object stands in the landscape, in meters; NaN when not set. */
    public float getDistanceMeters() {
        return distanceMeters;
    }

    public void setDistanceMeters(float value) {
        distanceMeters = value;
    }

    public void setVisible(boolean value) {
        if (visible == value) return;
        visible = value;
        invalidateWorldVisible();
    }

    public boolean isWorldVisibleInvalid() {
        return worldVisibleInvalid;
    }

    public void invalidateWorldVisible() {
        worldVisibleInvalid = true;
    }

    /**
     * Visible itself and through all its ancestors.
     */
    public boolean isWorldVisible() {
        if (worldVisibleInvalid) {
            worldVisible = visible && (parent == null || parent.isWorldVisible());
            worldVisibleInvalid = false;
        }
        return worldVisible;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float value) {
        if (alpha == value) return;
        alpha = value;
        invalidateWorldAlpha();
    }

    public boolean isWorldAlphaInvalid() {
        return worldAlphaInvalid;
    }

    public void invalidateWorldAlpha() {
        worldAlphaInvalid = true;
    }

    /**
     * Own alpha times the alpha of all ancestors.
     */
    public float getWorldAlpha() {
        if (worldAlphaInvalid) {
            worldAlpha = alpha * (parent == null ? 1f : parent.getWorldAlpha());
            worldAlphaInvalid = false;
        }
        return worldAlpha;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        updateWorldEnabled();
    }

    public boolean isWorldEnabled() {
        return worldEnabled;
    }

    public void updateWorldEnabled() {
        setWorldEnabled(enabled && (parent == null || parent.isWorldEnabled()));
    }

    /**
     * Stores the enabled state derived from this object and its ancestors; subclasses hook in
     * here to react to a change.
     */
    public void setWorldEnabled(boolean value) {
        worldEnabled = value;
    }

    public boolean isRenderable() {
        return renderable;
    }

    public void setRenderable(boolean value) {
        renderable = value;
    }

    public DisplayObject getMask() {
        return mask;
    }

    public void setMask(DisplayObject value) {
        mask = value;
    }

    /**
     * A clip rectangle in local coordinates; null for none.
     */
    public Rect2 getClipRect() {
        return clipRect;
    }

    public void setClipRect(Rect2 value) {
        clipRect = value;
        invalidateWorldClipRect();
    }

    public boolean isWorldClipRectInvalid() {
        return worldClipRectInvalid;
    }

    public void invalidateWorldClipRect() {
        worldClipRectInvalid = true;
    }

    /**
     * The clip in stage coordinates, the overlap of the own and the ancestors' clips; zero area
     * means no clipping.
     */
    public Rect2 getWorldClipRect() {
        if (worldClipRectInvalid) {
            Rect2 parentClip = parent == null ? null : parent.getWorldClipRect();
            boolean parentClips = parentClip != null && parentClip.getArea() > 0;
            if (clipRect != null) {
                rectLocalToGlobal(clipRect, worldClipRect);
                if (parentClips) {
                    worldClipRect.intersect(parentClip);
                    // an empty overlap still has to clip everything
                    if (worldClipRect.getArea() <= 0) worldClipRect.set(0f, 0f, 1f, 0.0001f);
                }
            } else if (parentClips) {
                worldClipRect.copyFrom(parentClip);
            } else {
                worldClipRect.set(0f, 0f, 0f, 0f);
            }
            worldClipRectInvalid = false;
        }
        return worldClipRect;
    }

    // --- colour transform -------------------------------------------------------------------

    /**
     * The own colour transform (see ColorTransforms), or null for none.
     */
    public float[] getColorTransform() {
        return colorTransform;
    }

    /**
     * Tints the object: its colours are multiplied by rgb (0xRRGGBB), 0xffffff leaves them as they are.
     */
    public void setColorLight(int rgb) {
        colorLight = rgb;
        ColorTransforms.setTint(requestColorTransform(), rgb);
        applyColorTransform();
    }

    private int colorLight = 0xffffff;

    /** The tint last set by setColorLight. */
    public int getColorLight() {
        return colorLight;
    }

    /**
     * Takes the values of the given transform as the own one, so the caller may reuse its array;
     * null clears it.
     */
    public void setColorTransform(float[] value) {
        if (value == null || colorTransform == null || colorTransform.length != value.length) {
            colorTransform = value == null ? null : value.clone();
        } else if (colorTransform != value) {
            System.arraycopy(value, 0, colorTransform, 0, value.length);
        }
        applyColorTransform();
    }

    /**
     * The own colour transform, created as identity when missing; call applyColorTransform after
     * changing it.
     */
    public float[] requestColorTransform() {
        if (colorTransform == null) {
            colorTransform = ColorTransforms.create();
        }
        return colorTransform;
    }

    public float[] getCompositeColorTransform() {
        return compositeColorTransform;
    }

    public void setCompositeColorTransform(float[] value) {
        compositeColorTransform = value;
    }

    public boolean isColorTransformInvalid() {
        return colorTransformInvalid;
    }

    public void setColorTransformInvalid(boolean value) {
        colorTransformInvalid = value;
    }

    public void invalidateColorTransform() {
        colorTransformInvalid = true;
    }

    /**
     * Recomputes the composite transform after the own or a parent's transform changed.
     */
    public void applyColorTransform() {
        updateColorTransform();
    }

    /**
     * Composite = own transform followed by the parent's composite.
     */
    public void updateColorTransform() {
        float[] pct = parent == null ? null : parent.getCompositeColorTransform();
        float[] ct = colorTransform;
        if (pct == null) {
            compositeColorTransform = ct;
        } else if (ct == null) {
            compositeColorTransform = pct;
        } else {
            float[] out = compositeColorTransform;
            if (out == null || out == ct || out == pct) out = ColorTransforms.create();
            compositeColorTransform = ColorTransforms.concat(ct, pct, out);
        }
        colorTransformInvalid = false;
    }

    /**
     * The own colour, 0xRRGGBB, of objects that draw a colour (shapes, quads).
     */
    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }

    /**
     * Any value the owner attaches to this object (e.g. the node it was built from).
     */
    public Object getData() {
        return data;
    }

    public void setData(Object value) {
        data = value;
    }

    // --- life cycle -------------------------------------------------------------------------

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Removes the object from its parent and frees what it holds; a second call does nothing.
     */
    public void dispose() {
        if (disposed) return;
        if (parent != null) {
            parent.removeChild(this);
        }
        doDispose();
        disposed = true;
    }

    protected void doDispose() {
    }

    @Override
    public String toString() {
        String n = name == null ? "" : ", name=" + name;
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) + n;
    }
}
