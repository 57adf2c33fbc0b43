package yo.window

import android.net.Uri

/** Where a photo for a new landscape is picked from. */
object PhotoPicker {
    /** A picked photo: the uri (content or file) it is read from. */
    class Source(val uri: Uri)
}
