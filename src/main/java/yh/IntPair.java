package yh;

import yo.app.R;

/** View id of the container that holds a settings screen's fragment. */
public final class IntPair {
    public static final int fragmentContainer = R.id.fragment_container;

    private IntPair() {
    }
}
