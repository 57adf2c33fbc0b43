/*
 * Holds the toolbar view id as a plain Java constant.
 */
package widgets;

import yo.app.R;

public final class Ids {
    public static final int toolbar = R.id.toolbar;

    private Ids() {
    }
}
