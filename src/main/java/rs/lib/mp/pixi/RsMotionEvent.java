package rs.lib.mp.pixi;

/**
 * A pointer event at stage coordinates (x, y). The stage's event dispatcher fills in where the
 * press started and whether the pointer has since moved past the drag threshold on each axis.
 */
public class RsMotionEvent extends RsInputEvent {
    private float x;
    private float y;
    private Point2 dragStart;
    private boolean draggingX;
    private boolean draggingY;
    private boolean passThrough;
    private long time;

    public RsMotionEvent(int action, float x, float y) {
        this(action, x, y, 0L);
    }

    public RsMotionEvent(int action, float x, float y, long time) {
        super("motion", action);
        this.x = x;
        this.y = y;
        this.time = time;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public long getTime() {
        return time;
    }

    public Point2 getDragStart() {
        return dragStart;
    }

    public void setDragStart(Point2 p) {
        dragStart = p;
    }

    public boolean isDraggingX() {
        return draggingX;
    }

    public void setDraggingX(boolean value) {
        draggingX = value;
    }

    public boolean isDraggingY() {
        return draggingY;
    }

    public void setDraggingY(boolean value) {
        draggingY = value;
    }

    /**
     * The pointer has moved past the drag threshold since the press, along either axis.
     */
    public boolean isDrag() {
        return draggingX || draggingY;
    }

    /** A release that ends a press without a drag. */
    public boolean isTap() {
        return isUp() && !isDrag();
    }

    private int button;

    /** The mouse button of the event (as android.view.MotionEvent numbers them); 0 for a touch. */
    public int getButton() {
        return button;
    }

    public void setButton(int value) {
        button = value;
    }

    /** A move that went past the drag threshold: a drag has started. */
    public boolean isDragStart() {
        return isMove() && isDrag();
    }

    /** The position in stage coordinates. */
    public float getStageX() {
        return x;
    }

    public float getStageY() {
        return y;
    }

    /** A whole tap on a control: the release of a press without a drag. */
    public boolean isPlus() {
        return isTap();
    }

    /** The pointer went down (a press) or up (a release). */
    public boolean isPress() {
        return isDown();
    }

    public boolean isRelease() {
        return isUp();
    }

    public float getGlobalX() {
        return x;
    }

    public float getGlobalY() {
        return y;
    }

    /** The event is of the first pointer down (the only one this stage tracks). */
    public boolean isPrimary() {
        return !isMultiTouch();
    }

    /** More than one pointer is down. */
    public boolean isMultiTouch() {
        return false;
    }

    private boolean handled;

    /** A receiver took care of the event. */
    public boolean getHandled() {
        return handled;
    }

    public void setHandled(boolean value) {
        handled = value;
    }

    /** The same as handled: a receiver took the event. */
    public boolean getConsumed() {
        return handled;
    }

    public void setConsumed(boolean value) {
        handled = value;
    }

    /**
     * A handled event that should still reach what lies under the handler.
     */
    public boolean isPassThrough() {
        return passThrough;
    }

    public boolean getPassThrough() {
        return passThrough;
    }

    public void setPassThrough(boolean value) {
        passThrough = value;
    }

    @Override
    public String toString() {
        return "RsMotionEvent(action=" + getAction() + ", x=" + x + ", y=" + y + ")";
    }
}
