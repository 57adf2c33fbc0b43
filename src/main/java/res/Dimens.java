/*
 * Names the widget preview height dimension by role; never instantiated.
 */
package res;

import yo.app.R;

public final class Dimens {
    public static final int widgetPreviewHeight = R.dimen.widget_preview_height;

    private Dimens() {
    }
}
