package hg

import yo.app.R

/** Dimensions of the sky eraser's screens. */
object Dimens {
    @JvmField val padding = R.dimen.eraser_padding
    @JvmField val buttonHeight = R.dimen.eraser_button_height
}
