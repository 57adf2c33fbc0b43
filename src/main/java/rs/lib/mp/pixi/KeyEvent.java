package rs.lib.mp.pixi;

/**
 * A key press or release (action 0 down, 1 up) with an android.view.KeyEvent key code.
 */
public class KeyEvent extends RsInputEvent {
    private final int keyCode;

    public KeyEvent(int action, int keyCode) {
        super("key", action);
        this.keyCode = keyCode;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
