package rs.lib.mp.pixi;

/**
 * A key event of the stage: action (0 down, 1 up), key code (Android's) and how many times the
 * key has repeated while held (0 for the first press).
 */
public class RsKeyEvent extends KeyEvent {
    private final int repeatCount;

    public RsKeyEvent(int action, int keyCode, int repeatCount) {
        super(action, keyCode);
        this.repeatCount = repeatCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }
}
