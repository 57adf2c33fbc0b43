package t9

import yo.app.R

/** View ids shared by the editor screens. */
object CommonIds {
    @JvmField val imageContainer = R.id.image_container
}
