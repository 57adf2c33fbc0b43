/*
 * Names the edge overlay color resource by role; never instantiated.
 */
package res;

import yo.app.R;

public final class Colors {
    public static final int overlay = R.color.edge_overlay;

    private Colors() {
    }
}
