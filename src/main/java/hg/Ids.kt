package hg

import yo.app.R

/** View and menu ids of the sky eraser's preview screen. */
object Ids {
    @JvmField val glContainer = R.id.gl_container
    @JvmField val touchArea = R.id.touch_area
    @JvmField val previewPhoto = R.id.preview_photo
    @JvmField val nextButton = R.id.button
    @JvmField val done = R.id.done
}
