/*
 * Holds the drawable id shown while landscape thumbnails load.
 */
package images;

import yo.app.R;

public final class Drawables {
    public static final int thumbnailPlaceholder = R.drawable.landscape_thumbnail_placeholder;

    private Drawables() {
    }
}
