package rs.lib.mp.pixi;

/**
 * A mutable float rectangle (x, y, width, height), with the original size of an atlas region
 * before trimming. Written in Java so that Kotlin callers may use both {@code rect.width} and
 * {@code rect.getWidth()}.
 */
public class Rect2 {
    private float x;
    private float y;
    private float width;
    private float height;
    private float originalWidth = -1f;
    private float originalHeight = -1f;

    public Rect2() {
    }

    public Rect2(float x, float y, float width, float height) {
        set(x, y, width, height);
    }

    public Rect2(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public void set(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void copyFrom(Rect2 r) {
        set(r.x, r.y, r.width, r.height);
        originalWidth = r.originalWidth;
        originalHeight = r.originalHeight;
    }

    public Rect2 copy() {
        Rect2 r = new Rect2();
        r.copyFrom(this);
        return r;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getRight() {
        return x + width;
    }

    public float getBottom() {
        return y + height;
    }

    public float getArea() {
        return width * height;
    }

    /**
     * Width before the atlas trimmed the region; the width itself when no original size was given.
     */
    public float getOriginalWidth() {
        return originalWidth < 0 ? width : originalWidth;
    }

    public void setOriginalWidth(float value) {
        originalWidth = value;
    }

    public float getOriginalHeight() {
        return originalHeight < 0 ? height : originalHeight;
    }

    public void setOriginalHeight(float value) {
        originalHeight = value;
    }

    public void setOriginalWidth(int value) {
        originalWidth = value;
    }

    public void setOriginalHeight(int value) {
        originalHeight = value;
    }

    public boolean contains(float px, float py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public boolean sameAs(Rect2 r) {
        return r != null && r.x == x && r.y == y && r.width == width && r.height == height;
    }

    /**
     * The overlap of this and r, written into this; an empty overlap leaves width and height 0.
     */
    public void intersect(Rect2 r) {
        float l = Math.max(x, r.x);
        float t = Math.max(y, r.y);
        float rr = Math.min(x + width, r.x + r.width);
        float b = Math.min(y + height, r.y + r.height);
        set(l, t, Math.max(0f, rr - l), Math.max(0f, b - t));
    }

    @Override
    public String toString() {
        return "x=" + x + ", y=" + y + ", width=" + width + ", height=" + height;
    }
}
