package rs.lib.mp.pixi;

/**
 * An input event with an action code, numbered as in android.view.MotionEvent: 0 down, 1 up,
 * 2 move, 3 cancel, 5 pointer down, 6 pointer up. Handlers clear propagate to let the event bubble
 * on to the parent, and set keepFocus to keep the pressed target.
 */
public class RsInputEvent extends RsEvent {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_CANCEL = 3;
    public static final int ACTION_POINTER_DOWN = 5;
    public static final int ACTION_POINTER_UP = 6;

    private int action;
    public boolean propagate;
    public boolean keepFocus;

    public RsInputEvent(String type, int action) {
        super(type);
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public boolean isDown() {
        return action == ACTION_DOWN || action == ACTION_POINTER_DOWN;
    }

    public boolean isUp() {
        return action == ACTION_UP || action == ACTION_POINTER_UP;
    }

    public boolean isMove() {
        return action == ACTION_MOVE;
    }

    public boolean isCanceled() {
        return action == ACTION_CANCEL;
    }

    public boolean getKeepFocus() {
        return keepFocus;
    }

    public void setKeepFocus(boolean value) {
        keepFocus = value;
    }

    public boolean getPropagate() {
        return propagate;
    }

    public void setPropagate(boolean value) {
        propagate = value;
    }
}
